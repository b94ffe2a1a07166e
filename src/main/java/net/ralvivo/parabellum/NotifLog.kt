/*
 * Each add reads the stored JSON array, builds a new array with the new record at index 0, copies
 * the older records behind it and writes the whole string back under "log". An unreadable stored
 * value is treated as an empty log.
 */
package net.ralvivo.parabellum

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Rolling log of the last 150 notifications, newest first.
object NotifLog {
    private const val MAX = 150

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("notiflog", Context.MODE_PRIVATE)

    /**
     * Synchronized on the object so two adds in this process cannot both read the same old list
     * and drop one record.
     */
    @Synchronized
    fun add(ctx: Context, title: String, body: String, route: String?, cat: String, world: String, level: String) {
        val list = all(ctx)
        val entry = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("title", title)
            .put("body", body)
            .put("route", route ?: "")
            .put("cat", cat)
            .put("world", world)
            .put("level", level)
        val next = JSONArray().put(entry)
        // Keeps at most MAX - 1 old records so the total never passes MAX: with 150 stored, 149
        // are copied plus the new one, and the oldest is dropped.
        val keep = minOf(list.length(), MAX - 1)
        for (i in 0 until keep) next.put(list.get(i))
        prefs(ctx).edit().putString("log", next.toString()).apply()
    }

    /**
     * Corrupt stored text gives an empty array, and the next add overwrites it.
     */
    fun all(ctx: Context): JSONArray = try {
        JSONArray(prefs(ctx).getString("log", "[]"))
    } catch (_: Exception) {
        JSONArray()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("log").apply()
    }
}
