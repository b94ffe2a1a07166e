package net.ralvivo.parabellum

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

// Goods grid. Cells and rows are fixed views in the layout; unused cells are
// hidden. Columns and rows follow the widget's cell span.
class ResourceWidget : GameWidget() {
    private val cellsIds = intArrayOf(
        R.id.g0, R.id.g1, R.id.g2, R.id.g3, R.id.g4, R.id.g5, R.id.g6, R.id.g7
    )
    private val rowIds = intArrayOf(R.id.gr0, R.id.gr1, R.id.gr2, R.id.gr3)

    override fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?) {
        val c = WidgetStyle.colors(ctx)
        val v = RemoteViews(ctx.packageName, R.layout.widget_goods)
        WidgetStyle.apply(v, R.id.w_root, c)

        val (cellsW, cellsH) = cells(mgr, id)
        val town = d?.optJSONObject("settlement")
        v.setTextViewText(R.id.w_title, town?.optString("name") ?: ctx.getString(R.string.app_name))
        v.setTextColor(R.id.w_title, c.accent)
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx))
        v.setTextColor(R.id.w_refresh, c.accent)
        v.setOnClickPendingIntent(R.id.w_root, open(ctx, "economy", id * 10 + 1))

        val goods = d?.optJSONArray("goods")
        // Columns: 2 when at least 3 cells wide, else 1. Rows: twice the height
        // in cells minus one, clamped to 1..4.
        val cols = if (cellsW >= 3) 2 else 1
        val rows = (cellsH * 2 - 1).coerceIn(1, 4)
        val max = cols * rows
        for (i in cellsIds.indices) {
            // In one column only the even cells show, so cell 2N takes good N.
            val k = if (cols == 2) i else i / 2
            val e = if (goods != null && k < goods.length() && k < max) goods.getJSONObject(k) else null
            if (e == null) {
                v.setViewVisibility(cellsIds[i], if (cols == 2 && i < max) View.INVISIBLE else View.GONE)
                continue
            }
            v.setViewVisibility(cellsIds[i], View.VISIBLE)
            val rate = e.optDouble("rate")
            v.setTextViewText(
                cellsIds[i],
                "${e.optString("icon")} ${fmt(e.optDouble("amount"))}  ${rate(rate)}"
            )
            v.setTextColor(cellsIds[i], if (rate < -0.5) c.danger else c.text)
        }
        for (r in rowIds.indices) v.setViewVisibility(rowIds[r], if (r < rows) View.VISIBLE else View.GONE)
        // Single column: hide the odd cells.
        if (cols == 1) for (i in 1 until cellsIds.size step 2) v.setViewVisibility(cellsIds[i], View.GONE)
        if (d == null) {
            v.setViewVisibility(R.id.g0, View.VISIBLE)
            v.setTextViewText(R.id.g0, ctx.getString(R.string.widget_signed_out))
        }
        mgr.updateAppWidget(id, v)
    }
}
