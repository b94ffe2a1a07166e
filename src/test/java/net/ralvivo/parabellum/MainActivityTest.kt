package net.ralvivo.parabellum

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainActivityTest : AppTest() {
    private fun launch(i: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    private fun ActivityController<MainActivity>.url(): String = shadowOf(web(get())).lastLoadedUrl

    @Test fun launcherStartsThePageTheChannelsAndTheAlertService() {
        val a = launch()
        assertEquals(Prefs.server(app) + "/#/", a.url())
        val splash = (web(a.get()).parent as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, splash.visibility)
        shadowOf(web(a.get())).webViewClient.onPageFinished(web(a.get()), a.url())
        assertEquals(View.GONE, splash.visibility)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notify.CH_ATTACK) != null)
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(AlertService.foreground)
        a.pause()
        assertFalse(AlertService.foreground)
    }

    @Test fun alertsSwitchedOffStartNoService() {
        Prefs.setAlerts(app, false)
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun notificationAndShortcutOpenTheirRouteAlsoWhenOpen() {
        val a = launch(Intent(app, MainActivity::class.java).putExtra("hash", "military/forces"))
        assertEquals(Prefs.server(app) + "/#/military/forces", a.url())
        a.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("parabellum://open/chat/fed")))
        assertEquals(Prefs.server(app) + "/#/chat/fed", a.url())
    }

    @Test fun bridgeSettingsReachPrefsTheServiceAndTheIcon() {
        val a = launch()
        val b = bridge(a.get())
        b.setFlag("alerts", false)
        assertFalse(Prefs.alerts(app))
        assertTrue(shadowOf(app).nextStoppedService != null)
        b.setIcon("ember")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState("ember"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState("night"))
        b.setWorldAlerts("w2", false)
        assertFalse(Prefs.worldOn(app, "w2"))
        b.setServer("http://127.0.0.1:9/")
        idle()
        assertEquals("http://127.0.0.1:9/#/", a.url())
    }

    @Test fun bridgePinsAShortcutToItsRoute() {
        val sm = app.getSystemService(ShortcutManager::class.java)
        shadowOf(sm).setIsRequestPinShortcutSupported(true)
        assertTrue(bridge().pin("market", "Market", "economy/market", "💰"))
        val pinned = sm.pinnedShortcuts.single()
        assertEquals("pin-market", pinned.id)
        assertEquals(Uri.parse("parabellum://open/economy/market"), pinned.intent?.data)
    }

    @Test fun hapticsPlayKnownKindsOnlyWhileSwitchedOn() {
        val b = bridge()
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        b.haptic("nothing")
        assertFalse(vib.isVibrating)
        Prefs.setFlag(app, "haptics", false)
        b.haptic("alert")
        assertFalse(vib.isVibrating)
        Prefs.setFlag(app, "haptics", true)
        b.haptic("alert")
        assertTrue(longArrayOf(0, 500, 200, 500).contentEquals(vib.pattern))
    }
}
