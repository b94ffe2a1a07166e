package net.ralvivo.parabellum

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Swaps the launcher icon to the alert icon while you're under attack (and the
 *  setting is on), restoring your saved icon when the threat clears. */
object IconSwitch {
    /**
     * Last icon state applied, so repeated calls with an unchanged state skip PackageManager work.
     * Null until the first call in this process, which always applies its state.
     */
    @Volatile private var red: Boolean? = null

    /** Called with whether we're currently under attack. */
    fun underAttack(ctx: Context, on: Boolean) {
        val want = on && Prefs.alertIcon(ctx)
        if (want == red) return
        red = want
        // Falls back to the theme when no icon is stored, and to "night" when the stored key is
        // not in ICONS.
        val saved = Prefs.string(ctx, "icon", Prefs.theme(ctx)).takeIf { it in MainActivity.ICONS }
        set(ctx, if (want) "alert" else saved ?: "night")
    }

    /** Rewrite the alias component states to enable exactly one icon key.
     *  "alert" is an extra enableable alias besides the theme icons. */
    fun set(ctx: Context, key: String) {
        val pm = ctx.packageManager
        val all = MainActivity.ICONS + "alert"
        // Unknown keys return before anything is disabled.
        if (key !in all) return
        try {
            // The target is enabled before the others are disabled, so at no point are all aliases
            // off. DONT_KILL_APP keeps the process alive.
            pm.setComponentEnabledSetting(
                ComponentName(ctx, ctx.packageName + ".Icon_" + key),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            for (k in all) if (k != key)
                pm.setComponentEnabledSetting(ComponentName(ctx, ctx.packageName + ".Icon_" + k),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {}
    }
}
