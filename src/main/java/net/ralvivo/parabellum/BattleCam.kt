package net.ralvivo.parabellum

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Ongoing notification for a battle or strike in progress at a town. There is one
 *  notification per town, replaced in place, so several fights can run at once
 *  without burying the tray. */
object BattleCam {
    /**
     * Delayed dismissals post to the main looper, so start works from any thread that has a
     * Context.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Per-town notification id, offset into its own range from 4,000,000. */
    private fun id(town: String) = 4_000_000 + (town.hashCode() and 0xFFFFF)

    fun start(ctx: Context, town: String, strike: Boolean, route: String) {
        val n = Notification.Builder(ctx, Notify.CH_BATTLE)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFFFF4D5E.toInt())
            .setContentTitle(if (strike) "💥 Impact at $town" else "⚔️ Battle at $town")
            .setContentText(if (strike) "Air defences engaging… the damage report follows"
                            else "The armies are fighting… the report follows")
            // Indeterminate progress: only the fight itself is shown, not how far along it is.
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(Notify.openIntent(ctx, route, id(town)))
            .build()
        // Reusing the town's id replaces the earlier notification in place, and setOnlyAlertOnce
        // keeps each repost silent.
        ctx.getSystemService(NotificationManager::class.java).notify(id(town), n)
        // Dismiss it on its own after three minutes, replacing an earlier battle's pending
        // dismissal at this town (the interned name is the token).
        main.removeCallbacksAndMessages(town.intern())
        main.postAtTime({ end(ctx, town) }, town.intern(), SystemClock.uptimeMillis() + 3 * 60 * 1000L)
    }

    fun end(ctx: Context, town: String) {
        // An empty town name never cancels anything.
        if (town.isEmpty()) return
        ctx.getSystemService(NotificationManager::class.java).cancel(id(town))
    }
}
