/*
 * Renders map JSON into an opaque bitmap: a dark backdrop, pointy-top hex cells on an axial grid
 * centred in the bitmap, an optional night shade, town dots and a centre ring. The shade is drawn
 * after the terrain and before the towns, so towns stay bright over it. JSON without rows yields
 * just the backdrop.
 */
package net.ralvivo.parabellum

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import org.json.JSONObject

/** Draws the map JSON (rows of cell chars, a palette, towns, relation colours)
 *  onto an android Bitmap with plain Canvas calls. */
object MapArt {

    /** @param light light factor 0..1; at night the map is shaded by 1 - light. */
    fun draw(m: JSONObject, w: Int, h: Int, night: Boolean,
             light: Double = m.optDouble("light", 1.0)): Bitmap {
        // RGB_565 has no alpha channel, so the translucent shade and glow blend into opaque
        // pixels.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)
        c.drawColor(0xFF0B1424.toInt())                       // space backdrop
        val rows = m.optJSONArray("rows") ?: return bmp
        val radius = m.optInt("radius", 6)
        val palette = m.optJSONObject("palette")
        val relColors = m.optJSONObject("relColors")

        // Pointy-top hex geometry.
        val size = minOf(w / (kotlin.math.sqrt(3.0) * (1.2 + 2 * radius)),
                         h / (2 * radius * 1.5 + 2.2)).toFloat()
        // size is the hex corner radius, chosen so 2*radius+1 cells fit both ways: w=480, h=360,
        // radius 6 gives 480/22.86≈21.0 and 360/20.2≈17.8, so size≈17.8.
        val ox = w / 2f; val oy = h / 2f
        // Maps axial q,r to pixels with (0,0) at the bitmap centre; q=1, r=0 lies size*√3 to the
        // right.
        fun center(q: Int, r: Int): Pair<Float, Float> {
            val x = size * (kotlin.math.sqrt(3.0) * q + kotlin.math.sqrt(3.0) / 2 * r)
            val y = size * (1.5 * r)
            return Pair(ox + x.toFloat(), oy + y.toFloat())
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // One Path is reused for every cell; hex resets it before each outline.
        val pathR = Path()

        // Terrain cells.
        for (ri in 0 until rows.length()) {
            val line = rows.getString(ri)
            for (qi in line.indices) {
                val ch = line[qi]; if (ch == '.') continue
                // Row and column indices are shifted by radius so the grid centres on 0: row 0 is
                // r=-radius and its first char is q=-radius.
                val (cx, cy) = center(qi - radius, ri - radius)
                paint.style = Paint.Style.FILL
                // A missing palette, missing key or unparsable colour all give #334455.
                paint.color = try { Color.parseColor(palette?.optString(ch.toString(), "#334455") ?: "#334455") }
                              catch (_: Exception) { 0xFF334455.toInt() }
                // Drawing at 97% of size leaves a thin gap of backdrop between cells.
                hex(pathR, cx, cy, size * 0.97f)
                c.drawPath(pathR, paint)
            }
        }
        // Day/night shade over the terrain.
        val shade = if (night) (1 - light).coerceIn(0.0, 0.75) else 0.0
        // At night shade is 1-light capped at 0.75: light 0.6 gives alpha 102, light 0.1 caps at
        // alpha 191.
        if (shade > 0) c.drawColor(Color.argb((255 * shade).toInt(), 4, 8, 24))

        // Towns (relation-coloured dots; a warm glow behind them when it's dark).
        val towns = m.optJSONArray("towns")
        if (towns != null) for (k in 0 until towns.length()) {
            val t = towns.getJSONObject(k)
            // Towns carry axial Q/R directly; a missing coordinate reads as 0, the centre.
            val (cx, cy) = center(t.optInt("Q"), t.optInt("R"))
            // A missing relation colour gives #9aa3b0, but an unparsable one gives #CCCCCC.
            val col = try { Color.parseColor(relColors?.optString(t.optString("rel"), "#9aa3b0") ?: "#9aa3b0") }
                      catch (_: Exception) { 0xFFCCCCCC.toInt() }
            // The glow appears only when shade exceeds 0.3, i.e. at night with light below 0.7.
            if (shade > 0.3) { paint.style = Paint.Style.FILL; paint.color = Color.argb(90, 255, 210, 120); c.drawCircle(cx, cy, size * 0.9f, paint) }
            paint.style = Paint.Style.FILL; paint.color = col
            c.drawCircle(cx, cy, size * 0.42f, paint)
            // The dark outline is stroked at the same radius over the filled dot.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = size * 0.12f
            paint.color = 0xCC000000.toInt(); c.drawCircle(cx, cy, size * 0.42f, paint)
        }
        // Ring at the map centre.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = size * 0.18f
        // ox, oy is where axial (0,0) lands, so the ring marks the grid centre.
        paint.color = 0xFFF0D68A.toInt(); c.drawCircle(ox, oy, size * 0.75f, paint)
        return bmp
    }

    /**
     * Corners sit at -30°, 30° … 270°; with screen y pointing down, 90° and 270° are straight
     * below and above, giving the pointy top.
     */
    private fun hex(p: Path, cx: Float, cy: Float, size: Float) {
        p.reset()
        for (i in 0..5) {
            val ang = Math.toRadians((60 * i - 30).toDouble())
            val x = cx + size * kotlin.math.cos(ang).toFloat()
            val y = cy + size * kotlin.math.sin(ang).toFloat()
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
    }
}
