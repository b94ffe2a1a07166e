package net.ralvivo.parabellum

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start in its host, Robolectric, against the stand-in server (stubs/start runs it by
 *  name; surefire leaves it out of the tests). Prints what the app shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("server", "http://127.0.0.1:8765")
        Prefs.setServer(app, server)
        // As the web sign-in sets it.
        CookieManager.getInstance().setCookie(server, "pf_session=local")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component?.className}")
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        println("page: ${shadowOf(find(act.window.decorView)).lastLoadedUrl}")

        // Android runs the service that MainActivity started.
        val service = Robolectric.buildService(AlertService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = HashMap<Int, String>()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "120").toLong()
        while (System.currentTimeMillis() < end) {
            // The main looper's clock keeps pace with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            for (sbn in nm.activeNotifications) {
                val e = sbn.notification.extras
                val line = "${e.getCharSequence("android.title")} — ${e.getCharSequence("android.text")}"
                if (shown.put(sbn.id, line) != line) println("notification: $line")
            }
            Thread.sleep(500)
        }
        service.destroy()
    }
}
