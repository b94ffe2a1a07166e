package net.ralvivo.parabellum

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.net.Uri

// Home-screen pinned shortcuts that open a route in the app.
object Pins {
    fun pin(ctx: Context, id: String, label: String, route: String, emoji: String): Boolean {
        val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return false
        if (!sm.isRequestPinShortcutSupported) return false
        val intent = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("parabellum://open/$route"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Labels are cut to 24 characters for the short label and 48 for the long one.
        val info = ShortcutInfo.Builder(ctx, "pin-$id")
            .setShortLabel(label.take(24))
            .setLongLabel(label.take(48))
            .setIcon(Icon.createWithAdaptiveBitmap(emojiBitmap(ctx, emoji)))
            .setIntent(intent)
            .build()
        // A null callback means no confirmation intent is sent back after pinning.
        return try { sm.requestPinShortcut(info, null) } catch (_: Exception) { false }
    }

    private fun emojiBitmap(ctx: Context, emoji: String): Bitmap {
        // Themed circle with the symbol drawn in its center.
        val size = 216
        // Adaptive icons show only about the inner two thirds of the bitmap (144 of 216 px, radius
        // 72). A ring of radius 64.8 plus half its 6 px stroke reaches 67.8, so it stays visible.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val c = Themes.colors(Prefs.theme(ctx))
        canvas.drawColor(c.bg)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 6f; color = c.accent
        }
        canvas.drawCircle(size / 2f, size / 2f, size * 0.3f, ring)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.3f
            textAlign = Paint.Align.CENTER
        }
        val fm = p.fontMetrics
        // Puts the baseline so the text's vertical middle is at the center. Ascent is negative, so
        // with ascent -60 and descent 16 the baseline lands at 108 + 22 = 130.
        canvas.drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, p)
        return bmp
    }
}
