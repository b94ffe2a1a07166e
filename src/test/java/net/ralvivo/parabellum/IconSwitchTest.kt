package net.ralvivo.parabellum

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

class IconSwitchTest : AppTest() {
    @Test fun alertIconWhileUnderAttackThenTheChosenIconAgain() {
        Prefs.setFlag(app, "alertIcon", true)
        Prefs.setString(app, "icon", "frost")
        Threats.add(app, 7, System.currentTimeMillis() + 300)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState("alert"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState("night"))
        Thread.sleep(400)
        // The service's next poll (the server is down) sees no threat ahead.
        server.shutdown()
        Robolectric.buildService(AlertService::class.java).create().get().poll()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState("frost"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState("alert"))
    }

    @Test fun noAlertIconWhenSwitchedOffOrForAnUnknownKey() {
        IconSwitch.underAttack(app, true)
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState("alert"))
        val before = (MainActivity.ICONS + "alert").map(::iconState)
        IconSwitch.set(app, "nope")
        assertEquals(before, (MainActivity.ICONS + "alert").map(::iconState))
    }
}
