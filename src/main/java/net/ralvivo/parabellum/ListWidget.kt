/*
 * Base for list widgets: a subclass supplies the title, route, empty text and rows, and render
 * lays them into five fixed row slots. Rows past the data or past what the widget's height allows
 * are hidden. A row with a future deadline gets a countdown chronometer, and each row with a route
 * opens it on tap. Null data means signed out and shows a single notice row.
 */
package net.ralvivo.parabellum

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/** Shared layout for the list widgets: the subclass builds the rows; the header
 *  and rows take their colours from the widget style. */
abstract class ListWidget : GameWidget() {
    /**
     * at is a wall-clock deadline in epoch milliseconds; 0 or a past time hides the countdown. An
     * empty route leaves the row without a tap target, and warn switches the text to the danger
     * colour.
     */
    class Row(val text: String, val route: String, val at: Long = 0, val warn: Boolean = false)

    /**
     * The three arrays are index-aligned: slot i uses rowIds[i], textIds[i] and chronoIds[i], so
     * their size caps the rows at five.
     */
    val rowIds = intArrayOf(R.id.rr0, R.id.rr1, R.id.rr2, R.id.rr3, R.id.rr4)
    val textIds = intArrayOf(R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4)
    val chronoIds = intArrayOf(R.id.c0, R.id.c1, R.id.c2, R.id.c3, R.id.c4)

    abstract fun title(ctx: Context, d: JSONObject?): String
    abstract fun route(): String
    abstract fun empty(ctx: Context): String
    abstract fun rows(ctx: Context, d: JSONObject?): List<Row>

    override fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?) {
        val c = WidgetStyle.colors(ctx)
        val v = RemoteViews(ctx.packageName, R.layout.widget_list)
        WidgetStyle.apply(v, R.id.w_root, c)
        val (_, rws) = GameWidget.cells(mgr, id)
        v.setTextViewText(R.id.w_title, title(ctx, d))
        v.setTextColor(R.id.w_title, c.accent)
        v.setTextColor(R.id.w_refresh, c.accent)
        v.setOnClickPendingIntent(R.id.w_refresh, refreshIntent(ctx))
        val route = route()
        // Request codes id*10+1 for the root and id*10+2+i for rows stay inside id*10+1..id*10+6,
        // so no two widgets or slots share a PendingIntent.
        v.setOnClickPendingIntent(R.id.w_root, GameWidget.open(ctx, route, id * 10 + 1))

        // The signed-out row has an empty route so it is not clickable; an empty subclass list
        // becomes one row with the empty text that opens the widget's route.
        val rows = when {
            d == null -> listOf(Row(ctx.getString(R.string.widget_signed_out), ""))
            else -> rows(ctx, d).ifEmpty { listOf(Row(empty(ctx), route())) }
        }
        // Vertical span → how many rows fit.
        val show = (rws * 2 - 1).coerceIn(1, rowIds.size)
        // Rows shown come from rws*2-1, clamped to 1..5: 1 cell gives 1 row, 2 give 3, 3 or more
        // give 5.
        for (i in rowIds.indices) {
            val row = rows.getOrNull(i)
            // Every slot's visibility is set on each render, because the RemoteViews starts from
            // the layout.
            if (row == null || i >= show) { v.setViewVisibility(rowIds[i], View.GONE); continue }
            v.setViewVisibility(rowIds[i], View.VISIBLE)
            v.setTextViewText(textIds[i], row.text)
            v.setTextColor(textIds[i], if (row.warn) c.danger else c.text)
            if (row.at > System.currentTimeMillis()) {
                v.setViewVisibility(chronoIds[i], View.VISIBLE)
                // The chronometer base is on the elapsedRealtime clock, so the remaining time is
                // added to it: a deadline 90,000 ms ahead gives a base 90,000 ms past now,
                // counting down.
                v.setChronometer(chronoIds[i], SystemClock.elapsedRealtime() +
                    (row.at - System.currentTimeMillis()), null, true)
                v.setChronometerCountDown(chronoIds[i], true)
                v.setTextColor(chronoIds[i], if (row.warn) c.danger else c.muted)
            } else v.setViewVisibility(chronoIds[i], View.GONE)
            // Slots with an empty route get no click intent in this render.
            if (row.route.isNotEmpty())
                v.setOnClickPendingIntent(rowIds[i],
                    GameWidget.open(ctx, row.route, id * 10 + 2 + i))
        }
        mgr.updateAppWidget(id, v)
    }
}
