/*
 * Turns the saved widget style preference into a background drawable and four colors for widget
 * content. apply sets only the background; the other colors are left for the code that fills the
 * widget views. An unrecognised preference value follows the app theme.
 */
package net.ralvivo.parabellum

import android.content.Context
import android.os.Build
import android.widget.RemoteViews

/** Widget appearance: follow the app theme, or use Dark, AMOLED or Material You. */
object WidgetStyle {
    /**
     * bg is a drawable resource id; the others are ARGB color ints.
     */
    class Colors(
        val bg: Int,
        val text: Int,
        val muted: Int,
        val accent: Int,
        val danger: Int
    )

    fun colors(ctx: Context): Colors {
        return when (Prefs.widgetStyle(ctx)) {
            "amoled" -> Colors(R.drawable.widget_bg_amoled, 0xFFFFFFFF.toInt(), 0xFF8A8A8A.toInt(), 0xFFF0D68A.toInt(), 0xFFFF5C6C.toInt())
            "dark" -> Colors(R.drawable.widget_bg_dark, 0xFFE8EAF0.toInt(), 0xFF9AA3B0.toInt(), 0xFFF0D68A.toInt(), 0xFFFF5C6C.toInt())
            "you" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // The system dynamic palette exists only from Android 12 (S); older versions get
                // the "dark" values.
                Colors(
                    R.drawable.widget_bg_you,
                    ctx.getColor(android.R.color.system_neutral1_50),
                    ctx.getColor(android.R.color.system_neutral2_200),
                    ctx.getColor(android.R.color.system_accent1_200),
                    0xFFFF5C6C.toInt()
                )
            else Colors(R.drawable.widget_bg_dark, 0xFFE8EAF0.toInt(), 0xFF9AA3B0.toInt(), 0xFFF0D68A.toInt(), 0xFFFF5C6C.toInt())
            else -> { // follow the app theme
                val t = Themes.colors(Prefs.theme(ctx))
                // Only muted and accent come from the theme; the background and text color are
                // fixed.
                Colors(R.drawable.widget_bg, 0xFFE3ECF8.toInt(), t.muted, t.accent, 0xFFFF5C6C.toInt())
            }
        }
    }

    /** Sets the style's background drawable on the given widget view. */
    fun apply(v: RemoteViews, root: Int, c: Colors) {
        // Invokes setBackgroundResource on the root view by its method name.
        v.setInt(root, "setBackgroundResource", c.bg)
    }
}
