/*
 * Paints each home-screen widget from one served game payload and checks its text, colors and row
 * visibility. The widgets covered are queue, goods, chat, map and threats. Further cases cover the
 * signed-out state, falling back to the saved payload when the server fails, repainting when the
 * style changes, and the short number formats. Requests the server receives are counted or
 * inspected, to show which paints reach the network.
 */
package net.ralvivo.parabellum

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetsTest : AppTest() {
    /**
     * The first queue item ends ten minutes from now and the second has at 0. The three goods have
     * a positive, a negative and a zero rate.
     */
    private val payload = """{"settlement":{"name":"Castra"},
        "goods":[{"icon":"🌾","amount":12345,"rate":40},{"icon":"🪵","amount":800,"rate":-3},{"icon":"🪨","amount":5,"rate":0}],
        "queue":[{"icon":"🏗️","name":"Barracks 4","town":"Rome","route":"base/rome","at":${System.currentTimeMillis() + 600_000}},
                 {"icon":"🔬","name":"Optics","town":"","route":"research","at":0}],
        "fedChat":{"lines":[{"from":"Ava","text":"hold the pass"}],"encrypted":false}}"""

    @Test fun queueWidgetPaintsTheQueueWithItsTownAndCountdown() {
        signIn(); serve(payload)
        val v = paint(QueueWidget::class.java)
        assertEquals("⏳ Finishing next", v.text(R.id.w_title))
        // The town follows " · " only when it is non-empty, so Optics, with an empty town, has no
        // suffix.
        assertEquals("🏗️ Barracks 4 · Rome", v.text(R.id.r0))
        assertEquals("🔬 Optics", v.text(R.id.r1))
        // Only the future-dated item gets a countdown, and the third row stays hidden because only
        // two items exist.
        assertTrue(v.shown(R.id.c0))
        assertFalse(v.shown(R.id.c1))
        assertFalse(v.shown(R.id.rr2))
        assertEquals("/api/widget", server.takeRequest().path)
    }

    @Test fun goodsWidgetShowsAmountsAndRatesInTwoColumnsOrInOrderInOne() {
        signIn(); serve(payload)
        val wide = paint(ResourceWidget::class.java)
        assertEquals("Castra", wide.text(R.id.w_title))
        // 12345 shortens to 12k. The negative rate uses the minus sign "−", and the zero rate
        // shows "±0" without "/h".
        assertEquals(listOf("🌾 12k  +40/h", "🪵 800  −3/h", "🪨 5  ±0"), listOf(R.id.g0, R.id.g1, R.id.g2).map { wide.text(it) })
        assertEquals(0xFFFF5C6C.toInt(), wide.findViewById<TextView>(R.id.g1).currentTextColor)
        // The unused fourth cell is INVISIBLE rather than GONE in the two-column layout.
        assertEquals(View.INVISIBLE, wide.findViewById<View>(R.id.g3).visibility)
        val narrow = paint(ResourceWidget::class.java, width = 110)
        // At width 110 the goods take g0, g2 and g4 in order, and g1 is hidden.
        assertEquals(listOf("🌾 12k  +40/h", "🪵 800  −3/h", "🪨 5  ±0"), listOf(R.id.g0, R.id.g2, R.id.g4).map { narrow.text(it) })
        assertFalse(narrow.shown(R.id.g1))
    }

    @Test fun chatWidgetShowsTheFederationOrAsksToJoinOne() {
        signIn(); serve(payload)
        assertEquals("Ava: hold the pass", paint(ChatWidget::class.java).text(R.id.r0))
        // Without fedChat the widget shows the join prompt.
        serve("""{"settlement":{"name":"Castra"}}""")
        assertEquals("Join a federation to see its channel here", paint(ChatWidget::class.java).text(R.id.r0))
    }

    @Test fun mapWidgetDrawsTheMapOrSaysOffline() {
        signIn(); serve(payload)
        // Two responses are queued, the first for the widget payload and the second for the map.
        serve("""{"name":"Rome","radius":1,"rows":["..g",".gg","gg."],"palette":{"g":"#00ff00"},"towns":[]}""")
        val v = paint(MapWidget::class.java)
        assertTrue(v.text(R.id.w_caption).startsWith("🗺️ Rome · "))
        assertNotNull(v.findViewById<ImageView>(R.id.w_map).drawable)
        server.takeRequest()
        // The first request is skipped; the map request asks for radius 6.
        assertEquals("/api/widget/map?radius=6", server.takeRequest().path)
        serve(payload)
        // The widget payload has none of the map fields, so the caption falls back to Offline.
        assertEquals("Offline", paint(MapWidget::class.java).text(R.id.w_caption))
    }

    @Test fun threatWidgetCountsIncomingAttacksOrIsQuiet() {
        signIn(); serve(payload)
        val quiet = paint(ThreatWidget::class.java)
        assertEquals("🕊️ No attacks incoming", quiet.text(R.id.w_label))
        assertFalse(quiet.shown(R.id.w_chrono))
        Threats.add(app, 3, System.currentTimeMillis() + 120_000)
        Threats.add(app, 4, System.currentTimeMillis() + 60_000)
        val v = paint(ThreatWidget::class.java)
        // Two threats, due in two minutes and one minute, give the count 2 and show the
        // chronometer.
        assertEquals("⚔️ 2 incoming", v.text(R.id.w_label))
        assertTrue(v.shown(R.id.w_chrono))
    }

    @Test fun signedOutWidgetsSaySoAndAskNothing() {
        assertEquals("Sign in to Parabellum", paint(QueueWidget::class.java).text(R.id.r0))
        val goods = paint(ResourceWidget::class.java)
        assertTrue(goods.shown(R.id.g0))
        assertEquals("Sign in to Parabellum", goods.text(R.id.g0))
        assertEquals("Sign in to Parabellum", paint(ThreatWidget::class.java).text(R.id.w_label))
        assertEquals("Sign in to Parabellum", paint(MapWidget::class.java).text(R.id.w_caption))
        // Zero requests confirm that signed-out widgets ask the server nothing.
        assertEquals(0, server.requestCount)
    }

    @Test fun offlineWidgetsFallBackToTheSavedPayload() {
        signIn(); serve(payload)
        paint(QueueWidget::class.java)
        forgetCache() // a new process: only the saved payload is left
        serve("down", 500)
        assertEquals("🏗️ Barracks 4 · Rome", paint(QueueWidget::class.java).text(R.id.r0))
        // Two requests: the first paint that succeeded, and the failed one after the cache was
        // dropped.
        assertEquals(2, server.requestCount)
    }

    @Test fun styleChangeRepaintsFromTheCache() {
        signIn(); serve(payload)
        val v = paint(QueueWidget::class.java)
        assertEquals(0xFFE3ECF8.toInt(), v.findViewById<TextView>(R.id.r0).currentTextColor)
        bridge().setWidgetStyle("amoled")
        // The repaint is waited for; a single request shows it came from the cache.
        waitFor { v.findViewById<TextView>(R.id.r0).currentTextColor == Color.WHITE }
        assertEquals(Color.WHITE, v.findViewById<TextView>(R.id.r0).currentTextColor)
        assertEquals(1, server.requestCount)
    }

    @Test fun amountsAndRatesAreShort() {
        assertEquals("2.3M", GameWidget.fmt(2_345_678.0))
        assertEquals("12k", GameWidget.fmt(12_345.0))
        // Below ten thousand the value keeps all its digits with a comma separator, while 12345
        // becomes 12k.
        assertEquals("9,876", GameWidget.fmt(9_876.0))
        assertEquals("+12k/h", GameWidget.rate(12_000.0))
        assertEquals("−2.5M/h", GameWidget.rate(-2_500_000.0))
        // 0.49 shows as zero, so the rate reads "±0".
        assertEquals("±0", GameWidget.rate(0.49))
    }
}
