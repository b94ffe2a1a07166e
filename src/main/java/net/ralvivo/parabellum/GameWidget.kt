package net.ralvivo.parabellum

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import java.text.NumberFormat

import org.json.JSONObject

/** Shared home-screen widget backbone: every kind renders from the same
 *  /api/widget payload and only paints its slice on top. */
abstract class GameWidget : AppWidgetProvider() {
    companion object {
        const val ACTION_REFRESH = "net.ralvivo.parabellum.WIDGET_REFRESH"
        const val ACTION_SOFT = "net.ralvivo.parabellum.WIDGET_SOFT"
        private const val PREFS = "widget"

        val kinds: List<Class<out GameWidget>> = listOf(
            ThreatWidget::class.java, ResourceWidget::class.java,
            QueueWidget::class.java, MapWidget::class.java, ChatWidget::class.java
        )

        @Volatile private var cache: JSONObject? = null
        @Volatile private var cachedAt = 0L

        /** One payload serves every widget; cache it briefly so one update
         *  fetches once, and fall back to the last saved payload when offline. */
        fun data(ctx: Context, force: Boolean = false): JSONObject? {
            val now = System.currentTimeMillis()
            val age = now - cachedAt
            // A payload younger than 50 s is reused, so one round of updates across kinds fetches
            // once.
            if (!force && cache != null && age < 50_000) return cache
            val raw = Http.get(ctx, "/api/widget")
            if (raw != null) {
                // A body that does not parse leaves the previous cache in place. It is still
                // time-stamped, but only a body that parses is saved as "last".
                val parsed = try { JSONObject(raw) } catch (e: Exception) { null }
                cache = parsed ?: cache
                cachedAt = now
                if (parsed != null) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("last", raw).apply()
            } else if (cache == null) {
                cache = try {
                    val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last", null)
                    if (s != null) JSONObject(s) else null
                } catch (e: Exception) { null }
            }
            return cache
        }

        fun fmt(v: Double): String = when {
            // For example, 2,345,678 gives "2.3M", 12,345 gives "12k", and 9,876 is formatted by
            // the default locale, such as "9,876".
            kotlin.math.abs(v) >= 1e6 -> "%.1fM".format(v / 1e6)
            kotlin.math.abs(v) >= 1e4 -> "%.0fk".format(v / 1e3)
            else -> NumberFormat.getIntegerInstance().format(v.toLong())
        }

        fun rate(v: Double): String = when {
            v >= 0.5 -> "+${fmt(v)}/h"
            // U+2212 is used as the minus sign. Anything with |v| < 0.5 shows as ±0.
            v <= -0.5 -> "\u2212${fmt(-v)}/h"
            else -> "\u00B10"
        }

        /** Sends ACTION_REFRESH or ACTION_SOFT to every instance of the given kinds. */
        fun sendAll(ctx: Context, action: String, to: List<Class<out GameWidget>> = kinds) {
            for (k in to) ctx.sendBroadcast(Intent(ctx, k).setAction(action))
        }

        fun open(ctx: Context, route: String, code: Int): PendingIntent =
            Notify.openIntent(ctx, route, code)

        /** Grid cells from the widget options: the reported size is padded back
         *  by 30dp and divided into cells of 74dp, clamped to 1..5. */
        fun cells(mgr: AppWidgetManager, id: Int): Pair<Int, Int> {
            val opts = mgr.getAppWidgetOptions(id)
            val minW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110) ?: 110
            val maxH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110) ?: 110
            // For example, a minimum width of 110 dp gives (110+30)/74 = 1 cell, and 250 dp gives
            // 280/74 = 3 cells.
            return ((minW + 30) / 74).coerceIn(1, 5) to ((maxH + 30) / 74).coerceIn(1, 5)
        }
    }

    /** Repaint the given instances off the main thread; signed out, they get no data. */
    private fun updateAll(ctx: Context, ids: IntArray, force: Boolean) {
        val app = ctx.applicationContext
        val am = AppWidgetManager.getInstance(app)
        // goAsync keeps the broadcast alive while the thread works. finish always runs, in the
        // finally block.
        val pending = goAsync()
        Thread {
            try {
                val d = if (Prefs.cookie(app) != null) data(app, force) else null
                // A failing instance is skipped, so the remaining ones still get painted.
                for (id in ids) try { render(app, am, id, d) } catch (e: Exception) { }
            } finally { pending.finish() }
        }.start()
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        updateAll(ctx, ids, fetchForce())
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle) {
        // Resized: repaint with the cached data where it is still fresh.
        updateAll(ctx, intArrayOf(id), false)
    }

    /** Refresh re-pulls /api/widget; a soft update repaints from the cache.
     *  Either way every instance of this kind is repainted. */
    override fun onReceive(ctx: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(ctx, intent)
        if (intent.action != ACTION_REFRESH && intent.action != ACTION_SOFT) return
        val ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, javaClass))
        if (ids.isEmpty()) return
        updateAll(ctx, ids, intent.action == ACTION_REFRESH)
    }

    /** Paint one instance. `d` may be null (signed out / offline). */
    abstract fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?)

    /** Whether onUpdate should bypass the 50s cache. */
    open fun fetchForce(): Boolean = false

    fun refreshIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, javaClass).setAction(ACTION_REFRESH)
        // The request code comes from the class name, giving each widget kind its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras in place.
        return PendingIntent.getBroadcast(
            ctx, javaClass.name.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
