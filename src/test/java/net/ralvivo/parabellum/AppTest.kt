package net.ralvivo.parabellum

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        // A request beyond what a test serves gets 404 at once.
        server.dispatcher = QueueDispatcher().apply { setFailFast(true) }
        Prefs.setServer(app, server.url("/").toString())
        forgetCache()
        Notify.forgetGroups()
    }

    /** The widgets' payload cache lives as long as the process (here the test JVM). */
    fun forgetCache() {
        for (f in listOf("cache", "cachedAt")) GameWidget::class.java.getDeclaredField(f)
            .apply { isAccessible = true }.set(null, if (f == "cache") null else 0L)
    }

    @After fun stopServer() = server.shutdown()

    fun signIn() = CookieManager.getInstance().setCookie(Prefs.server(app), "pf_session=abc")

    fun serve(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Binds one instance of the kind (`width` dp wide) and refreshes the kind as its button does,
     *  then waits for its paint. (Robolectric would hand an explicit APPWIDGET_UPDATE to every
     *  provider that filters for it.) */
    fun paint(kind: Class<out GameWidget>, width: Int = 250): View {
        val mgr = AppWidgetManager.getInstance(app)
        val id = nextWidget++
        val cn = ComponentName(app, kind)
        shadowOf(mgr).bindAppWidgetId(id, cn)
        mgr.updateAppWidgetOptions(id, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250)
        })
        app.sendBroadcast(Intent(GameWidget.ACTION_REFRESH).setComponent(cn))
        waitFor { shadowOf(mgr).getViewFor(id) != null }
        return shadowOf(mgr).getViewFor(id)
    }

    /** Runs the main looper until what a background thread of the app does shows. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        idle()
    }

    fun web(a: MainActivity): WebView =
        (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** The `App` object that the page's script calls, from a launched MainActivity. */
    fun bridge(a: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) =
        shadowOf(web(a)).getJavascriptInterface("App") as MainActivity.Bridge

    /** The enabled state of a launcher-icon alias. */
    fun iconState(k: String) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "net.ralvivo.parabellum.Icon_$k"))

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
}
