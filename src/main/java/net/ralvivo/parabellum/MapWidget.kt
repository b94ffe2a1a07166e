/*
 * Widget that fetches map JSON over HTTP while rendering, draws it with MapArt at a size derived
 * from the widget's cells, and captions it with the map name and the local time. When signed out,
 * or when the fetch or parse fails, the caption says so instead.
 */
package net.ralvivo.parabellum

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

// The map widget: a rendered map with a time-stamped caption.
class MapWidget : GameWidget() {
    override fun fetchForce() = true
    override fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?) {
        val c = WidgetStyle.colors(ctx)
        val v = RemoteViews(ctx.packageName, R.layout.widget_map)
        WidgetStyle.apply(v, R.id.w_root, c)
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "map", id * 10 + 1))
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx))
        // Null data is taken as signed out, so no request is made.
        val raw = if (d == null) null else Http.get(ctx, "/api/widget/map?radius=6")
        // Malformed JSON is handled like a failed request and shows the offline caption.
        val map = try { if (raw != null) JSONObject(raw) else null } catch (_: Exception) { null }
        if (map == null) {
            v.setTextViewText(R.id.w_caption,
                ctx.getString(if (d == null) R.string.widget_signed_out else R.string.widget_offline))
        } else {
            val (cols, rws) = cells(mgr, id)
            // 120 px per cell, clamped: 2×2 cells give 240×240, 5×4 give 480×360.
            val w = (cols * 120).coerceIn(160, 480)
            val h = (rws * 120).coerceIn(160, 360)
            // night=false means no shade is drawn, whatever the map's light value.
            v.setImageViewBitmap(R.id.w_map, MapArt.draw(map, w, h, night = false))
            val stamp = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            v.setTextViewText(R.id.w_caption, "🗺️ ${map.optString("name")} · $stamp")
            v.setTextColor(R.id.w_caption, c.text)
        }
        mgr.updateAppWidget(id, v)
    }
}
