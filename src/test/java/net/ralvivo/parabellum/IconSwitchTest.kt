package net.ralvivo.parabellum

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

class IconSwitchTest : AppTest() {
    private fun state(k: String) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "net.ralvivo.parabellum.Icon_$k"))

    @Test fun alertIconWhileUnderAttackThenTheChosenIconAgain() {
        Prefs.setFlag(app, "alertIcon", true)
        Prefs.setString(app, "icon", "frost")
        Threats.add(app, 7, System.currentTimeMillis() + 300)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("alert"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("night"))
        Thread.sleep(400)
        // The service's next poll (the server is down) sees no threat ahead.
        server.shutdown()
        Robolectric.buildService(AlertService::class.java).create().get().poll()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("frost"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("alert"))
    }

    @Test fun noAlertIconWhenSwitchedOffOrForAnUnknownKey() {
        IconSwitch.underAttack(app, true)
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("alert"))
        val before = (MainActivity.ICONS + "alert").map(::state)
        IconSwitch.set(app, "nope")
        assertEquals(before, (MainActivity.ICONS + "alert").map(::state))
    }
}
