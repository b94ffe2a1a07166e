package net.ralvivo.parabellum

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/** The game page in a WebView, with a radar splash until it has loaded. Native
 *  features reach the page through the `App` bridge. */
class MainActivity : Activity() {
    companion object {
        /** Launcher-icon keys: one per theme. */
        val ICONS: Set<String> = Themes.all.keys
    }

    private lateinit var web: WebView
    private lateinit var splash: View
    private val spin = ValueAnimator.ofFloat(0f, 360f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val colors = Themes.colors(Prefs.theme(this))
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        web.addJavascriptInterface(Bridge(), "App")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                spin.cancel()
                splash.visibility = View.GONE
            }
        }
        val ring = RadarRing(this, colors.accent)
        splash = FrameLayout(this).apply {
            setBackgroundColor(colors.bg)
            val side = (resources.displayMetrics.widthPixels * 0.4f).toInt()
            addView(ring, FrameLayout.LayoutParams(side, side, Gravity.CENTER))
        }
        setContentView(FrameLayout(this).apply { addView(web); addView(splash) })
        spin.duration = 1600
        spin.repeatCount = ValueAnimator.INFINITE
        spin.interpolator = LinearInterpolator()
        spin.addUpdateListener { ring.angle = it.animatedValue as Float }
        spin.start()

        Notify.createChannels(this)
        if (Prefs.alerts(this)) startForegroundService(Intent(this, AlertService::class.java))
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        load(route(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        load(route(intent))
    }

    override fun onResume() {
        super.onResume()
        AlertService.foreground = true
        Updater.showPending(this)
    }

    override fun onPause() {
        AlertService.foreground = false
        super.onPause()
    }

    /** The route from a notification or widget ("hash") or a pinned shortcut (parabellum://open/<route>). */
    private fun route(i: Intent): String =
        i.getStringExtra("hash") ?: i.data?.takeIf { it.host == "open" }?.path?.removePrefix("/") ?: ""

    private fun load(route: String) = web.loadUrl(Prefs.server(this) + "/#/" + route)

    /** What the web page asks of the phone. */
    inner class Bridge {
        private val ctx = this@MainActivity

        @JavascriptInterface fun haptic(kind: String) = Haptics.play(ctx, kind)
        @JavascriptInterface fun pin(id: String, label: String, route: String, emoji: String) =
            Pins.pin(ctx, id, label, route, emoji)
        @JavascriptInterface fun notifications(): String = NotifLog.all(ctx).toString()
        @JavascriptInterface fun clearNotifications() = NotifLog.clear(ctx)
        @JavascriptInterface fun markAllRead() = Notify.clearAll(ctx)
        @JavascriptInterface fun update(url: String) = Updater.start(ctx, url)
        @JavascriptInterface fun updateState(): String = Updater.json(ctx)
        @JavascriptInterface fun installPermission() = Updater.openInstallPermission(ctx)

        @JavascriptInterface fun setTheme(key: String) {
            Prefs.setTheme(ctx, key)
            GameWidget.sendAll(ctx, GameWidget.ACTION_SOFT)
        }

        @JavascriptInterface fun setIcon(key: String) {
            Prefs.setString(ctx, "icon", key)
            IconSwitch.set(ctx, key)
        }

        @JavascriptInterface fun setFlag(key: String, on: Boolean) {
            Prefs.setFlag(ctx, key, on)
            val service = Intent(ctx, AlertService::class.java)
            if (key == "alerts") { if (on) startForegroundService(service) else stopService(service) }
        }

        @JavascriptInterface fun setWidgetStyle(style: String) {
            Prefs.setString(ctx, "widgetStyle", style)
            GameWidget.sendAll(ctx, GameWidget.ACTION_SOFT)
        }

        @JavascriptInterface fun setWorldAlerts(slug: String, on: Boolean) = Prefs.setWorld(ctx, slug, on)

        @JavascriptInterface fun setServer(url: String) {
            Prefs.setServer(ctx, url)
            runOnUiThread { load("") }
        }
    }
}
