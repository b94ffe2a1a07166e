package net.ralvivo.parabellum

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Small tactile vocabulary so game events are felt, not just seen. Respects the
 *  in-game toggle and falls back silently on devices without a vibrator. */
object Haptics {
    // Pattern = [delay, on, off, on, ...] in ms; index 0 is the leading delay.
    private val patterns: Map<String, LongArray> = mapOf(
        "tap"    to longArrayOf(0, 12),
        "build"  to longArrayOf(0, 30),
        "launch" to longArrayOf(0, 25, 40, 60, 40, 120),
        "win"    to longArrayOf(0, 40, 70, 40, 70, 160),
        "loss"   to longArrayOf(0, 300, 120, 300),
        "error"  to longArrayOf(0, 50, 50, 50),
        "radar"  to longArrayOf(0, 18, 140, 18),
        "alert"  to longArrayOf(0, 500, 200, 500),
        "strike" to longArrayOf(0, 60, 50, 60, 50, 60, 50, 200),
    )

    /**
     * Unknown kinds and a disabled in-game toggle both return without vibrating.
     */
    fun play(ctx: Context, kind: String) {
        if (!Prefs.haptics(ctx)) return
        val p = patterns[kind] ?: return
        // From API 31 the vibrator comes from VibratorManager. Older releases use the deprecated
        // Vibrator service directly.
        val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        if (vib == null || !vib.hasVibrator()) return
        // Repeat index -1 plays the waveform once. Any exception is swallowed so a haptic failure
        // never reaches the caller.
        try { vib.vibrate(VibrationEffect.createWaveform(p, -1)) } catch (_: Exception) {}
    }
}
