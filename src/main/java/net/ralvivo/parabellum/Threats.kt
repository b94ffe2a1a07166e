package net.ralvivo.parabellum

import android.content.Context

// Incoming movements and their arrival times (wall-clock ms), kept across restarts.
object Threats {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("threats", Context.MODE_PRIVATE)

    fun add(ctx: Context, mv: Long, at: Long) {
        val e = prefs(ctx).edit()
        // Arrivals already past are dropped, so the store holds only what is still coming.
        for ((k, t) in prefs(ctx).all) if (t is Long && t <= System.currentTimeMillis()) e.remove(k)
        e.putLong(mv.toString(), at).apply()
        IconSwitch.underAttack(ctx, true)
        GameWidget.sendAll(ctx, GameWidget.ACTION_SOFT, listOf(ThreatWidget::class.java))
    }

    /** Arrival times still ahead, soonest first. */
    fun active(ctx: Context): List<Long> {
        val now = System.currentTimeMillis()
        return prefs(ctx).all.values.filterIsInstance<Long>().filter { it > now }.sorted()
    }
}
