package net.ralvivo.parabellum

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotifyTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun shown() = shadowOf(nm).activeNotifications.toList()
    private fun titled(t: String) = shown().filter { it.notification.extras.getString(Notification.EXTRA_TITLE) == t }

    private fun alert(json: String) = Notify.post(app, JSONObject(json), false)

    private fun service() = Robolectric.buildService(AlertService::class.java).create().get()

    @Test fun serviceTurnsPolledAlertsAndReportsIntoNotificationsAndKeepsTheCursor() {
        Notify.createChannels(app); signIn()
        Prefs.setWorld(app, "off", false)
        serve("""{"since":7,"multiWorld":false,"alerts":[
            {"title":"Convoy arrived","body":"Iron +200","cat":"trade","world":"w1","link":"economy"},
            {"title":"Hidden","cat":"attack","world":"off"}],
            "reports":[{"id":42,"outcome":"win","title":"Battle of Rome","town":"Rome","summary":"We held","world":"w1"}]}""")
        service().poll()
        assertEquals("/api/alerts?since=0", server.takeRequest().path)
        assertEquals(Notify.CH_ECON, titled("Convoy arrived").single().notification.channelId)
        assertTrue(titled("Hidden").isEmpty())
        val report = titled("✅ Battle of Rome").single().notification
        assertEquals(listOf("📜 View report", "↗ Share"), report.actions.map { it.title.toString() })
        assertEquals(7L, Prefs.long(app, "alertsSince"))
        assertEquals(GameWidget.kinds.size, shadowOf(app).broadcastIntents.count { it.action == GameWidget.ACTION_REFRESH })
        val log = NotifLog.all(app)
        assertEquals("report", log.getJSONObject(0).getString("cat"))
        assertEquals("trade", log.getJSONObject(1).getString("cat"))
        assertTrue(log.getJSONObject(1).getLong("time") > 0)
    }

    @Test fun channelFollowsCategoryThenLevel() {
        assertEquals(Notify.CH_ATTACK, Notify.channelFor("intel", "info"))
        assertEquals(Notify.CH_STRIKE, Notify.channelFor("strike", "info"))
        assertEquals(Notify.CH_CHAT, Notify.channelFor("social", "info"))
        assertEquals(Notify.CH_DM, Notify.channelFor("dm", "info"))
        assertEquals(Notify.CH_ATTACK, Notify.channelFor("season", "danger"))
        assertEquals(Notify.CH_WORLD, Notify.channelFor("season", "info"))
    }

    @Test fun secondAlertOfAGroupBringsTheSummaryAndMarkAllReadKeepsStatusBattleAndCountdown() {
        Notify.createChannels(app)
        nm.notify(1, Notification.Builder(app, Notify.CH_STATUS).setSmallIcon(R.drawable.ic_stat).build())
        alert("""{"title":"Construction done","town":"Rome","cat":"economy"}""")
        assertEquals(2, shown().size)
        alert("""{"title":"Training done","town":"Rome","cat":"economy"}""")
        val summary = titled("Rome").single().notification
        assertEquals("1 build done · 1 trained", summary.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("✓ Mark all read", summary.actions.single().title)
        alert("""{"title":"Attack","town":"Ostia","mv":5,"at":${System.currentTimeMillis() + 60_000}}""")
        // This town and movement hash to countdown id 4_005_119.
        alert("""{"title":"Siege","town":"Antium","mv":1000,"at":${System.currentTimeMillis() + 60_000}}""")
        BattleCam.start(app, "Veii", false, "map")
        assertTrue(AlertService.unread >= 3)
        // The summary's action, as the notification shade sends it.
        app.sendBroadcast(Intent(app, ActionReceiver::class.java).setAction(Notify.ACTION_READ_ALL))
        idle()
        assertEquals(listOf(1, 3_000_000, 4_000_000, 4_000_000), shown().map { it.id / 1_000_000 * 1_000_000 + if (it.id == 1) 1 else 0 }.sorted())
        assertEquals(4_005_119, titled("Siege").single().id)
        assertEquals(0, AlertService.unread)
    }

    @Test fun countdownHandsOverToTheBattleTickerWhichEndsAfterThreeMinutes() {
        Notify.createChannels(app)
        Prefs.setFlag(app, "speak", true)
        alert("""{"title":"Legion marching","body":"From Veii","town":"Rome","mv":9,"at":${System.currentTimeMillis() + 90_000}}""")
        val countdown = titled("Legion marching").single()
        assertEquals("Arriving at Rome", countdown.notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("🛡️ Defend", "🗺️ Map"), countdown.notification.actions.map { it.title.toString() })
        assertEquals(1, Threats.active(app).size)
        idle()
        val tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertEquals("Incoming attack on Rome in 1 minute.", shadowOf(tts).lastSpokenText)

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertEquals(Notify.CH_BATTLE, titled("⚔️ Battle at Rome").single().notification.channelId)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertTrue(titled("⚔️ Battle at Rome").isEmpty())
    }

    @Test fun reportEndsTheBattleTicker() {
        Notify.createChannels(app)
        BattleCam.start(app, "Rome", true, "map")
        assertEquals(1, titled("💥 Impact at Rome").size)
        Notify.report(app, JSONObject("""{"id":3,"outcome":"loss","title":"Rome fell","town":"Rome"}"""), false)
        assertTrue(titled("💥 Impact at Rome").isEmpty())
        assertEquals(Notify.CH_ATTACK, titled("❌ Rome fell").single().notification.channelId)
    }

    @Test fun pageReadsAndClearsTheHistory() {
        val b = bridge()
        alert("""{"title":"Spy caught","body":"At the gate","cat":"intel","world":"w1","url":"/#/reports"}""")
        alert("""{"body":"no title"}""")
        val e = org.json.JSONArray(b.notifications()).getJSONObject(0)
        assertEquals("Spy caught|reports|intel|w1", listOf("title", "route", "cat", "world").joinToString("|") { e.getString(it) })
        assertEquals(1, NotifLog.all(app).length())
        b.clearNotifications()
        assertEquals("[]", b.notifications())
        assertNull(NotifLog.all(app).optJSONObject(0))
        assertFalse(shown().isEmpty())
    }
}
