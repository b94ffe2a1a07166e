package net.ralvivo.parabellum

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared ground for the tests: the app, a MockWebServer as the game's server, and
 *  widgets driven by real broadcasts as the launcher would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    private var nextWidget = 1

    @Before fun startServer() {
        server.start()
        Prefs.setServer(app, server.url("/").toString())
        // The app's statics live as long as the test JVM: start each test afresh.
        for (f in listOf("cache", "cachedAt")) GameWidget::class.java.getDeclaredField(f)
            .apply { isAccessible = true }.set(null, if (f == "cache") null else 0L)
    }

    @After fun stopServer() = server.shutdown()

    fun signIn() = CookieManager.getInstance().setCookie(Prefs.server(app), "pf_session=abc")

    fun serve(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Binds one instance of the kind (at the given size in dp) and sends it `action` as its refresh
     *  button does, then waits for its paint. (Robolectric would hand an explicit APPWIDGET_UPDATE
     *  to every provider that filters for it.) */
    fun paint(kind: Class<out GameWidget>, action: String = GameWidget.ACTION_REFRESH,
              width: Int = 250, height: Int = 250): View {
        val mgr = AppWidgetManager.getInstance(app)
        val id = nextWidget++
        val cn = ComponentName(app, kind)
        shadowOf(mgr).bindAppWidgetId(id, cn)
        mgr.updateAppWidgetOptions(id, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
        })
        app.sendBroadcast(Intent(action).setComponent(cn))
        val until = System.currentTimeMillis() + 10_000
        while (shadowOf(mgr).getViewFor(id) == null && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        idle()
        return shadowOf(mgr).getViewFor(id)
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
}
