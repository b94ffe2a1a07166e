package net.ralvivo.parabellum

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Foreground service that polls the server for alerts and battle reports and
 *  turns them into notifications. */
class AlertService : Service() {
    companion object {
        /** Whether the app is on screen (MainActivity resumed). */
        @Volatile var foreground = false
        /** Badge count: raised by Notify, reset by Notify.clearAll. */
        @Volatile var unread = 0
    }

    @Volatile private var running = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Id 1 is the connection notification that Notify.clearAll keeps.
        startForeground(1, Notification.Builder(this, Notify.CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Watching for alerts")
            .build())
        if (worker == null) {
            running = true
            worker = thread(name = "pf-alerts") {
                while (running) {
                    poll()
                    try { Thread.sleep(15_000) } catch (_: InterruptedException) {}
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    /** One round: new alerts and reports since the saved cursor. */
    fun poll() {
        val since = Prefs.long(this, "alertsSince")
        val raw = Http.get(this, "/api/alerts?since=$since")
        val j = raw?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        if (j != null) {
            val multi = j.optBoolean("multiWorld")
            val alerts = j.optJSONArray("alerts") ?: JSONArray()
            val reports = j.optJSONArray("reports") ?: JSONArray()
            // Items of a world whose alerts are switched off are skipped.
            fun each(a: JSONArray, f: (JSONObject) -> Unit) {
                for (i in 0 until a.length()) a.optJSONObject(i)
                    ?.takeIf { Prefs.worldOn(this, it.optString("world")) }?.let(f)
            }
            each(alerts) { Notify.post(this, it, multi) }
            each(reports) { Notify.report(this, it, multi) }
            Prefs.setLong(this, "alertsSince", j.optLong("since", since))
            if (alerts.length() + reports.length() > 0) GameWidget.sendAll(this, GameWidget.ACTION_REFRESH)
        }
        IconSwitch.underAttack(this, Threats.active(this).isNotEmpty())
    }
}
