package net.ralvivo.parabellum

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetsTest : AppTest() {
    private val payload = """{"settlement":{"name":"Castra"},
        "goods":[{"icon":"🌾","amount":12345,"rate":40},{"icon":"🪵","amount":800,"rate":-3},{"icon":"🪨","amount":5,"rate":0}],
        "queue":[{"icon":"🏗️","name":"Barracks 4","town":"Rome","route":"base/rome","at":${System.currentTimeMillis() + 600_000}},
                 {"icon":"🔬","name":"Optics","town":"","route":"research","at":0}],
        "fedChat":{"lines":[{"from":"Ava","text":"hold the pass"}],"encrypted":false}}"""

    @Test fun queueWidgetPaintsTheQueueWithItsTownAndCountdown() {
        signIn(); serve(payload)
        val v = paint(QueueWidget::class.java)
        assertEquals("⏳ Finishing next", v.text(R.id.w_title))
        assertEquals("🏗️ Barracks 4 · Rome", v.text(R.id.r0))
        assertEquals("🔬 Optics", v.text(R.id.r1))
        assertTrue(v.shown(R.id.c0))
        assertTrue(!v.shown(R.id.c1))
        assertEquals("/api/widget", server.takeRequest().path)
    }
}
