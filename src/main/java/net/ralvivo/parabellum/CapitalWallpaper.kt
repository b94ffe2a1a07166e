/*
 * Draws the capital minimap as a live wallpaper. Each engine keeps the last parsed map JSON and
 * re-fetches it on a worker thread when it is over a minute old, then repaints on the main thread.
 * While the wallpaper is visible, refresh reschedules itself every 3 seconds through the shared
 * tick runnable, and hiding or destroying the engine cancels it. draw paints a gradient tinted by
 * the map's light value, then the map art, the live overlays and a name and phase caption. With no
 * map loaded it shows a sign-in or title message instead.
 */
package net.ralvivo.parabellum

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

import org.json.JSONObject

/** A live minimap of the capital as the home screen wallpaper, tinted by the
 *  map's light level and refreshed in the background while visible. */
class CapitalWallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = CapitalEngine()

    inner class CapitalEngine : Engine() {
        private val main = Handler(Looper.getMainLooper())
        // Read and written only on the main thread; the fetch thread hands its result over through
        // main.post.
        private var map: JSONObject? = null
        private var fetchedAt = 0L
        private var visible = false
        // One instance is reused so that removeCallbacks(tick) can find and cancel the pending
        // repaint.
        private val tick = Runnable { refresh() }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) refresh() else main.removeCallbacks(tick)
        }

        /** Any surface change redraws. */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            draw()
        }

        override fun onDestroy() {
            main.removeCallbacks(tick)
            super.onDestroy()
        }

        private fun refresh() {
            // Cancelling first keeps at most one pending tick, whether refresh came from a
            // visibility change or from the tick itself.
            main.removeCallbacks(tick)
            // The map is stale when it was never loaded or was fetched more than 60 s ago. A
            // failed fetch leaves fetchedAt unchanged, so the next tick tries again.
            val stale = System.currentTimeMillis() - fetchedAt > 60_000L || map == null
            if (stale) Thread {
                val raw = Http.get(this@CapitalWallpaper, "/api/widget/map?radius=8")
                val parsed = raw?.let { try { JSONObject(it) } catch (e: Exception) { null } }
                // Back on the main thread, a failed parse keeps the previous map, but the surface
                // is redrawn either way.
                main.post {
                    if (parsed != null) { map = parsed; fetchedAt = System.currentTimeMillis() }
                    draw()
                }
            }.start() else draw()
            if (visible) main.postDelayed(tick, 3000)
        }

        private fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            // lockCanvas can fail or return null while the surface is not ready; the frame is then
            // skipped without unlocking.
            try { canvas = holder.lockCanvas() } catch (e: Exception) { return }
            if (canvas == null) return
            try {
                val w = canvas.width; val h = canvas.height
                val m = map
                // With no map, or no light key, the gradient uses its full-light end.
                val light = m?.optDouble("light", 1.0) ?: 1.0
                val top = lerp(0xFF050914.toInt(), 0xFF2B4C7E.toInt(), light)
                val bot = lerp(0xFF0B1424.toInt(), 0xFF6E8FB8.toInt(), light)
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
                    shader = LinearGradient(0f, 0f, 0f, h.toFloat(), top, bot, Shader.TileMode.CLAMP)
                })
                if (m != null) {
                    // The map art fills the largest centred square: on a 1080×1920 surface it is
                    // 1080 px wide and starts at y = 420.
                    val size = minOf(w, h)
                    val bmp = MapArt.draw(m, size, size, true, light)
                    val y = (h - size) / 2f
                    canvas.drawBitmap(bmp, (w - size) / 2f, y, Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 235 })
                    // The bitmap is rebuilt for every frame, so it is recycled as soon as it has
                    // been drawn.
                    bmp.recycle()
                    drawLive(canvas, m, (w - size) / 2f, y, size)
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = 0xCCF90D6A.toInt(); textSize = size / 22f; textAlign = Paint.Align.CENTER
                    }
                    canvas.drawText("${m.optString("name")} · ${m.optString("phase")}", w / 2f, y + size + lp.textSize * 1.6f, lp)
                } else {
                    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = 0xFFFFFFFF.toInt(); textSize = w / 20f; textAlign = Paint.Align.CENTER
                    }
                    val msg = if (Prefs.cookie(this@CapitalWallpaper) == null) "Sign in to Parabellum" else "Parabellum"
                    canvas.drawText(msg, w / 2f, h / 2f, p)
                }
            } finally { holder.unlockCanvasAndPost(canvas) }
        }

        /** Live overlays on the wallpaper minimap: storms, patrol zones and
         *  moving units, projected onto the same hex grid as the map art. */
        private fun drawLive(c: Canvas, m: JSONObject, ox: Float, oy: Float, size: Int) {
            val radius = m.optInt("radius", 6)
            // Hex size is the smaller of a width fit and a height fit for the radius. With radius
            // 8 and size 1080, 1080 / (√3 × 17.2) ≈ 36.2 is below 1080 / 26.2 ≈ 41.2, so hex ≈
            // 36.2.
            val hex = (size / (kotlin.math.sqrt(3.0) * (1.2 + radius * 2)))
                .coerceAtMost(size / (radius * 2 * 1.5 + 2.2)).toFloat()
            // Converts axial (q, r) to pixels for pointy-top hexes, with hex (0, 0) at the centre
            // of the square.
            fun px(q: Double, r: Double) = ox + size / 2f + hex * (kotlin.math.sqrt(3.0) * q + kotlin.math.sqrt(3.0) / 2 * r).toFloat()
            fun py(r: Double) = oy + size / 2f + hex * (1.5 * r).toFloat()
            val now = System.currentTimeMillis()
            val p = Paint(Paint.ANTI_ALIAS_FLAG)

            m.optJSONArray("storms")?.let { a ->
                for (i in 0 until a.length()) {
                    val w = a.getJSONObject(i)
                    val color = when (w.optString("kind")) {
                        "storm" -> 0x557860C8; "fog" -> 0x55C8CDD7; else -> 0x555A8CDC
                    }
                    p.style = Paint.Style.FILL; p.color = color
                    // Weather circles are filled, and their radius in hexes is scaled by √3 × hex,
                    // the distance between neighbouring hex centres.
                    c.drawCircle(px(w.optDouble("q"), w.optDouble("r")),
                        py(w.optDouble("r")), (hex * w.optDouble("radius") * kotlin.math.sqrt(3.0)).toFloat(), p)
                }
            }
            m.optJSONArray("patrols")?.let { a ->
                p.style = Paint.Style.STROKE
                p.strokeWidth = hex * 0.12f
                // The dash phase advances with the clock, so the patrol rings shift between
                // repaints.
                p.pathEffect = DashPathEffect(floatArrayOf(hex * 0.5f, hex * 0.3f), (now / 40 % 1000).toFloat())
                for (i in 0 until a.length()) {
                    val w = a.getJSONObject(i)
                    p.color = if (w.optBoolean("own")) 0xCC78C8FF.toInt() else 0xCCFF6E6E.toInt()
                    val cx = px(w.optDouble("q"), w.optDouble("r")); val cy = py(w.optDouble("r"))
                    val r = hex * (w.optDouble("radius") + 0.5) * kotlin.math.sqrt(3.0)
                    c.drawCircle(cx, cy, r.toFloat(), p)
                }
                p.pathEffect = null
            }
            m.optJSONArray("moves")?.let { a ->
                for (i in 0 until a.length()) {
                    val w = a.getJSONObject(i)
                    val dep = w.optLong("dep"); val arr = w.optLong("arr")
                    // A move is skipped once it has arrived, or before its from time, which
                    // defaults to departure.
                    if (arr <= now || now < w.optLong("from", dep)) continue
                    val army = w.optString("kind") == "strike" || w.optString("kind") == "fleetstrike" || w.optString("kind") == "intercept"
                    val color = when {
                        army && w.optBoolean("hostile") -> 0xFFFF3B4E.toInt()
                        army -> 0xFFFFB020.toInt()
                        w.optString("vis") == "own" -> 0xFF3DDC84.toInt()
                        w.optString("vis") == "fed" -> 0xFF4FA3FF.toInt()
                        w.optString("kind") == "convoy" -> 0xFFFFC857.toInt()
                        else -> 0xFFF08A5D.toInt()
                    }
                    val ax = px(w.optDouble("aq"), w.optDouble("ar")); val ay = py(w.optDouble("ar"))
                    val bx = px(w.optDouble("bq"), w.optDouble("br")); val by = py(w.optDouble("br"))
                    // This is the progress along the trip: dep 1000, arr 5000 and now 2000 give f
                    // = 0.25. maxOf(1L, …) avoids dividing by zero when arr equals dep.
                    val f = ((now - dep).toFloat() / maxOf(1L, arr - dep)).coerceIn(0f, 1f)
                    val x = ax + (bx - ax) * f; val y = ay + (by - ay) * f
                    // Keeps the RGB and replaces the alpha byte with 0x66, giving a faint trail
                    // from the current position to the destination. Army moves get a solid trail,
                    // others a dashed one.
                    p.style = Paint.Style.STROKE; p.strokeWidth = hex * 0.08f; p.color = color and 0xFFFFFF or 0x66000000
                    p.pathEffect = if (army) null else DashPathEffect(floatArrayOf(hex * 0.4f, hex * 0.25f), 0f)
                    c.drawLine(x, y, bx, by, p); p.pathEffect = null
                    p.style = Paint.Style.FILL
                    // Army moves get a translucent halo under a smaller dot.
                    if (army) { p.color = color and 0xFFFFFF or 0x55000000; c.drawCircle(x, y, hex * 0.55f, p) }
                    p.color = color
                    c.drawCircle(x, y, hex * if (army) 0.25f else 0.3f, p)
                }
            }
        }

        private fun lerp(a: Int, b: Int, t: Double): Int {
            val f = t.coerceIn(0.0, 1.0)
            // Mixes each channel linearly with t clamped to 0..1; channels 5 and 43 at t = 0.5
            // give 24. The result is always opaque.
            fun ch(s: Int) = ((a shr s and 255) * (1 - f) + (b shr s and 255) * f).toInt()
            return Color.rgb(ch(16), ch(8), ch(0))
        }
    }
}
