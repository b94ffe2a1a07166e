package net.ralvivo.parabellum

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// HTTP client: one shared OkHttp instance that sends the saved session cookie.
object Http {
    /**
     * One shared client reuses its connection pool across calls. Connecting gives up after 15 s,
     * reading after 20 s.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** GET a same-origin API path with the saved session cookie; null when there
     *  is no cookie (signed out) or the server/network fails. */
    fun get(ctx: Context, path: String): String? {
        val cookie = Prefs.cookie(ctx) ?: return null
        return try {
            // execute() blocks the calling thread. The path is appended verbatim to the server
            // base, and any non-2xx response yields null.
            client.newCall(Request.Builder().url(Prefs.server(ctx) + path)
                .header("Cookie", cookie).build()).execute().use { r ->
                if (r.isSuccessful) r.body?.string() else null
            }
        } catch (e: Exception) { null }
    }
}
