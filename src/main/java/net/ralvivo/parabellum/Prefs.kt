/*
 * Wraps one private shared-preferences file holding the server URL, the theme, feature flags, free
 * string and long values and a JSON map of per-world alert switches. It also looks up the WebView
 * session cookie for the server. Setters use apply(), so later reads in the process see the new
 * value at once while the disk write happens in the background.
 */
package net.ralvivo.parabellum

import android.content.Context
import android.webkit.CookieManager
import org.json.JSONObject

object Prefs {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("parabellum", Context.MODE_PRIVATE)

    /**
     * A stored server beats the build default. Trailing slashes are stripped in both cases, so
     * ".../" and "..." read the same.
     */
    fun server(ctx: Context): String =
        (prefs(ctx).getString("server", null) ?: BuildConfig.SERVER_URL).trimEnd('/')

    fun setServer(ctx: Context, url: String) {
        // Whitespace is trimmed before slashes, so " x/ " is stored as "x".
        prefs(ctx).edit().putString("server", url.trim().trimEnd('/')).apply()
    }

    /**
     * setTheme does not validate, so an unknown key is caught here and falls back to "night".
     */
    fun theme(ctx: Context): String =
        prefs(ctx).getString("theme", null)?.takeIf { Themes.valid(it) } ?: "night"

    fun setTheme(ctx: Context, key: String) {
        prefs(ctx).edit().putString("theme", key).apply()
    }

    fun alerts(ctx: Context) = prefs(ctx).getBoolean("alerts", true)
    fun setAlerts(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("alerts", on).apply()
    fun speak(ctx: Context) = prefs(ctx).getBoolean("speak", false)
    fun haptics(ctx: Context) = prefs(ctx).getBoolean("haptics", true)
    fun lock(ctx: Context) = prefs(ctx).getBoolean("lock", false)
    fun alertIcon(ctx: Context) = prefs(ctx).getBoolean("alertIcon", false)
    fun widgetStyle(ctx: Context) = prefs(ctx).getString("widgetStyle", "theme") ?: "theme"

    fun dynamicColor(ctx: Context) = prefs(ctx).getBoolean("dynamicColor", false)

    fun setFlag(ctx: Context, key: String, on: Boolean) =
        prefs(ctx).edit().putBoolean(key, on).apply()

    fun setString(ctx: Context, key: String, v: String) =
        prefs(ctx).edit().putString(key, v).apply()

    fun string(ctx: Context, key: String, def: String = ""): String =
        prefs(ctx).getString(key, def) ?: def

    fun long(ctx: Context, key: String, def: Long = 0): Long =
        prefs(ctx).getLong(key, def)

    fun setLong(ctx: Context, key: String, v: Long) =
        prefs(ctx).edit().putLong(key, v).apply()

    // Per-world alert flags (default: on).
    fun worldAlerts(ctx: Context) = try {
        // Malformed JSON gives an empty map, which turns every world on.
        JSONObject(prefs(ctx).getString("worldAlerts", "{}") ?: "{}")
    } catch (_: Exception) {
        JSONObject()
    }

    /**
     * A slug missing from the map counts as on.
     */
    fun worldOn(ctx: Context, slug: String): Boolean = worldAlerts(ctx).optBoolean(slug, true)

    /**
     * Rewrites the whole map, keeping the other slugs' flags.
     */
    fun setWorld(ctx: Context, slug: String, on: Boolean) {
        val m = worldAlerts(ctx)
        m.put(slug, on)
        prefs(ctx).edit().putString("worldAlerts", m.toString()).apply()
    }

    // WebView cookie for the server, only when it holds a session.
    fun cookie(ctx: Context): String? {
        return try {
            // getCookie returns every cookie for the URL as one string, and the whole string is
            // returned. Any exception gives null.
            val c = CookieManager.getInstance().getCookie(server(ctx))
            if (c != null && c.contains("pf_session=")) c else null
        } catch (_: Exception) {
            null
        }
    }
}
