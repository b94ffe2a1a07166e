package net.ralvivo.parabellum

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdaterTest : AppTest() {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    @Before fun idleUpdater() { Updater.state = "idle"; Updater.message = ""; Updater.pendingConfirm = null }

    private fun status(status: Int, extra: Intent.() -> Unit = {}) =
        InstallReceiver().onReceive(app, Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))

    @Test fun updateDownloadsCommitsAndReadsTheInstallersAnswer() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(70_000) { it.toByte() })))
        val b = bridge(activity.get())
        b.update(server.url("/download/parabellum.apk").toString())
        waitFor { Updater.state == "installing" }
        // Robolectric's commit answers at once with no status; the system's answer comes after it.
        Thread.getAllStackTraces().keys.filter { it.name == "pf-update" }.forEach { it.join() }
        idle()
        val id = app.packageManager.packageInstaller.allSessions.single().sessionId
        // The system answers through the broadcast that the commit handed it.
        PendingIntent.getBroadcast(app, id, Intent(app, InstallReceiver::class.java).setAction(Updater.ACTION_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        assertEquals("done", JSONObject(b.updateState()).getString("state"))
        assertEquals(100, Updater.progress)
    }

    @Test fun updateWithoutTheInstallPermissionOpensItsScreen() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        bridge(activity.get()).update(server.url("/x.apk").toString())
        assertEquals("permission", Updater.state)
        val screen = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.action)
        assertEquals("package:net.ralvivo.parabellum", screen.dataString)
        assertEquals(0, server.requestCount)
    }

    @Test fun confirmationWaitsForTheAppToComeToTheFront() {
        activity.pause()
        shadowOf(app).clearNextStartedActivities()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("confirm", Updater.state)
        assertNull(shadowOf(app).nextStartedActivity)
        activity.resume()
        assertSame(confirm, shadowOf(activity.get()).nextStartedActivity)
    }

    @Test fun installerFailuresBecomeStatesAndMessages() {
        status(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("idle|Update cancelled", "${Updater.state}|${Updater.message}")
        status(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals("failed", Updater.state)
        assertEquals(true, Updater.message.startsWith("This update is signed differently"))
        status(PackageInstaller.STATUS_FAILURE_STORAGE)
        assertEquals("Not enough free space on the phone", Updater.message)
        status(PackageInstaller.STATUS_FAILURE_INVALID) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad apk") }
        assertEquals("bad apk", Updater.message)
        status(PackageInstaller.STATUS_FAILURE_BLOCKED)
        assertEquals("Android refused the update (2)", Updater.message)
    }
}
