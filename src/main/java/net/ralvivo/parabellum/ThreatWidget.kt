package net.ralvivo.parabellum

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

// Incoming attacks: how many, and a countdown to the soonest arrival.
class ThreatWidget : GameWidget() {
    override fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?) {
        val c = WidgetStyle.colors(ctx)
        val v = RemoteViews(ctx.packageName, R.layout.widget_threat)
        WidgetStyle.apply(v, R.id.w_root, c)
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "military/forces", id * 10 + 1))
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx))
        v.setTextColor(R.id.w_refresh, c.accent)
        v.setTextColor(R.id.w_label, c.text)
        val soon = Threats.active(ctx)
        if (d == null || soon.isEmpty()) {
            v.setTextViewText(R.id.w_label,
                ctx.getString(if (d == null) R.string.widget_signed_out else R.string.widget_quiet))
            v.setViewVisibility(R.id.w_chrono, View.GONE)
        } else {
            v.setInt(R.id.w_root, "setBackgroundResource", R.drawable.widget_bg_threat)
            v.setTextViewText(R.id.w_label, "⚔️ ${soon.size} incoming")
            v.setViewVisibility(R.id.w_chrono, View.VISIBLE)
            // As in ListWidget: the chronometer counts down in elapsedRealtime to the soonest arrival.
            v.setChronometer(R.id.w_chrono, SystemClock.elapsedRealtime() +
                (soon[0] - System.currentTimeMillis()), null, true)
            v.setChronometerCountDown(R.id.w_chrono, true)
        }
        mgr.updateAppWidget(id, v)
    }
}
