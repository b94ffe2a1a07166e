/*
 * Supplies the list widget with one row per entry of the data's "queue" array. Each row has a
 * label of icon, name and an optional " · town", plus the entry's route and its "at" value.
 */
package net.ralvivo.parabellum

import android.content.Context
import org.json.JSONObject

class QueueWidget : ListWidget() {
    override fun title(ctx: Context, d: JSONObject?) = "⏳ Finishing next"
    override fun empty(ctx: Context) = "💤 Nothing building, training or researching"

    override fun route() = "base"

    override fun rows(ctx: Context, d: JSONObject?): List<Row> {
        // No data, or no "queue" array, gives an empty list.
        val q = d?.optJSONArray("queue") ?: return emptyList()
        return (0 until q.length()).map { q.getJSONObject(it) }.map {
            Row(
                "${it.optString("icon")} ${it.optString("name")}" +
                    (it.optString("town").takeIf { t -> t.isNotEmpty() }?.let { t -> " · $t" } ?: ""),
                it.optString("route"),
                it.optLong("at"),
            )
        }
    }
}
