/*
 * Draws a soft glow disc, a dim track and a gradient arc that brightens toward a tip, with a dot
 * at that tip. onSizeChanged sets every stroke width and shader from the view size, so onDraw
 * depends on it having run.
 */
package net.ralvivo.parabellum

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.View

// Ring with a rotating sweep and a glowing blip; setting `angle` redraws it.
class RadarRing(ctx: Context, private val accent: Int) : View(ctx) {
    var angle = 0f
        set(v) {
            field = v
            invalidate()
        }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val sweep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val blip = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    private fun Int.withAlpha(a: Int) = Color.argb(a, Color.red(this), Color.green(this), Color.blue(this))

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Sizes scale with width: at 200 px the stroke is 3.6, the sweep 5.76 and the padding 7.2.
        val stroke = w * 0.018f
        track.strokeWidth = stroke
        track.color = accent.withAlpha(40)
        sweep.strokeWidth = stroke * 1.6f
        // The gradient starts at 0° (east) and runs clockwise. It is clear for the first 55%, then
        // ramps up to full at 360°, so the brightest part ends just before east, where the blip is
        // drawn.
        sweep.shader = SweepGradient(
            w / 2f, h / 2f,
            intArrayOf(accent.withAlpha(0), accent.withAlpha(0), accent.withAlpha(255)),
            floatArrayOf(0f, 0.55f, 1f),
        )
        blip.color = accent
        // The glow stays at alpha 70 out to 35% of the radius, then fades to nothing at the edge.
        glow.shader = RadialGradient(
            w / 2f, h / 2f, w / 2f,
            intArrayOf(accent.withAlpha(70), accent.withAlpha(0)),
            floatArrayOf(0.35f, 1f), Shader.TileMode.CLAMP,
        )
        // Two strokes of padding keep the wider sweep stroke, whose half width is 0.8 strokes,
        // inside the view.
        val pad = stroke * 2
        box.set(pad, pad, w - pad, h - pad)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The glow radius comes from the width alone, while box uses both width and height. A
        // non-square view therefore shows an oval track inside a round glow.
        canvas.drawCircle(cx, cy, width / 2f, glow)
        canvas.drawOval(box, track)
        canvas.save()
        // Rotates by angle degrees clockwise around the center. save/restore limits the rotation
        // to the sweep and the blip.
        canvas.rotate(angle, cx, cy)
        canvas.drawArc(box, 0f, 360f, false, sweep)
        // Blip sits at the leading edge of the sweep (angle 0 = east).
        canvas.drawCircle(box.right, cy, sweep.strokeWidth * 0.9f, blip)
        canvas.restore()
    }
}
