/*
 * Runs an in-app self-update: start checks the install grant, then a background thread streams the
 * file over HTTP straight into a PackageInstaller session and commits it. The commit's result
 * comes back as a broadcast to InstallReceiver. Progress is published through three volatile
 * fields that the worker thread writes and json reads, so a UI can poll them. showPending later
 * launches a confirmation Intent held in pendingConfirm, clearing it first.
 */
package net.ralvivo.parabellum

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Downloads newer builds of the app and hands them to the system package installer. */
object Updater {
    /**
     * Action set on the commit's status Intent, so the receiver can tell install results from
     * other broadcasts.
     */
    const val ACTION_STATUS = "net.ralvivo.parabellum.INSTALL_STATUS"

    /**
     * Values used here: "idle", "permission", "downloading", "installing" and "failed".
     */
    @Volatile var state = "idle"
    /**
     * Percent from 0 to 99 while writing when the length is known, -1 when it is not, and 100 only
     * once the bytes are synced.
     */
    @Volatile var progress = 0
    @Volatile var message = ""

    /** A commit that asked for user confirmation; we park it here. */
    @Volatile var pendingConfirm: Intent? = null

    /**
     * One shared client; the 60 s read timeout applies to each read, not to the whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * Each field is read separately, so a snapshot taken while the worker runs can mix values from
     * different moments.
     */
    fun json(ctx: Context): String = JSONObject()
        .put("state", state)
        .put("progress", progress)
        .put("message", message)
        .put("canInstall", canInstall(ctx))
        .toString()

    /** Opens the "install unknown apps" grant screen for this app. */
    fun openInstallPermission(act: Activity) {
        try {
            act.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))
            )
        } catch (e: Exception) {
            // Falls back to the general security screen when the per-app grant screen cannot be
            // started.
            act.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    fun start(act: Activity, url: String) {
        // Ignores repeated calls while a download or commit is in progress.
        if (state == "downloading" || state == "installing") return
        // Nothing is downloaded here; once the user grants the permission, start has to be called
        // again.
        if (!canInstall(act)) {
            state = "permission"
            message = ""
            openInstallPermission(act)
            return
        }
        state = "downloading"
        progress = 0
        message = ""
        // The worker keeps only the application context, not the Activity.
        val app = act.applicationContext
        thread(name = "pf-update") {
            try {
                install(app, url)
            } catch (e: Exception) {
                state = "failed"
                // Any failure ends in "failed", with the exception's class name when it has no
                // message.
                message = e.message ?: e.javaClass.simpleName
            }
        }
    }

    @Throws(IOException::class)
    private fun install(app: Context, url: String) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "ParabellumApp/${BuildConfig.VERSION_NAME}")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("The server answered ${resp.code}")
            val body = resp.body ?: throw IOException("Empty download")
            // Is -1 when the server sends no length.
            val total = body.contentLength()

            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(app.packageName)
            if (total > 0) params.setSize(total)
            // Ask to skip the confirmation dialog where the system allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val id = installer.createSession(params)
            val session = installer.openSession(id)
            try {
                session.openWrite("parabellum.apk", 0, if (total > 0) total else -1).use { out ->
                    body.byteStream().use { stream ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = stream.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Example: total 1,000,000 and done 995,000 give 99; done equal to
                            // total gives 100, coerced to 99.
                            progress = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 99) else -1
                        }
                    }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val intent = Intent(app, InstallReceiver::class.java).setAction(ACTION_STATUS)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE on S and later lets the installer add its status extras.
                val pi = PendingIntent.getBroadcast(app, id, intent, flags)
                progress = 100
                state = "installing"
                // Returns at once; the outcome arrives later as a broadcast.
                session.commit(pi.intentSender)
                session.close()
            } catch (e: Exception) {
                // Discards the partial session, swallowing its own error so the original exception
                // reaches start's catch.
                try { session.abandon() } catch (_: Exception) {}
                throw e
            }
        }
    }

    /** Opens the parked system confirmation dialog, if there is one. */
    fun showPending(ctx: Context) {
        // Cleared before launching, so the Intent is used at most once.
        val i = pendingConfirm ?: return
        pendingConfirm = null
        try {
            ctx.startActivity(i)
        } catch (e: Exception) {
            state = "failed"
            message = "Android's installer could not be opened"
        }
    }
}
