/*
 * Builds the federation chat widget's rows from the shared payload's fedChat object, listing lines
 * as "sender: text", each opening the federation chat.
 */
package net.ralvivo.parabellum

import android.content.Context

import org.json.JSONObject

class ChatWidget : ListWidget() {
    override fun title(ctx: Context, d: JSONObject?) = "💬 Federation"
    override fun empty(ctx: Context) = "No messages yet"
    override fun route() = "chat/fed"
    override fun rows(ctx: Context, d: JSONObject?): List<Row> {
        val chat = d?.optJSONObject("fedChat")
            ?: return listOf(Row("Join a federation to see its channel here", "federation"))
        val lines = chat.optJSONArray("lines")
        val rows = mutableListOf<Row>()
        if (lines != null) for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            rows.add(Row("${l.optString("from")}: ${l.optString("text")}", "chat/fed"))
        }
        // An encrypted channel with no readable lines: point the user to the app.
        if (rows.isEmpty() && chat.optBoolean("encrypted"))
            rows.add(Row("🔒 Encrypted: open the game to read", "chat/fed"))
        // Only the last three rows, in array order, are kept.
        return rows.takeLast(3)
    }
}
