/*
 * Renders the live wallpaper's first frame into a 400×600 bitmap and checks its pixels. A
 * reflected surface holder makes the engine draw into that bitmap, and the test waits until the
 * top-left pixel is no longer zero. Two cases are checked. Signed out, the sign-in prompt appears
 * with no network request. Signed in, the served map shows its own town in red, fetched with
 * radius 8.
 */
package net.ralvivo.parabellum

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.service.wallpaper.WallpaperService
import com.android.internal.view.BaseSurfaceHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

// Real pixels, to see what the engine draws.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest : AppTest() {
    /**
     * Shared by every draw() call, so its center pixel is (200, 300).
     */
    private val frame = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)

    /** Shows the engine the first frame it draws, as the system's surface would. */
    private fun draw(): Bitmap {
        val engine = Robolectric.setupService(CapitalWallpaper::class.java).onCreateEngine()
        // Sets the engine's private holder field, so each lockCanvas the engine makes returns a
        // canvas over frame.
        WallpaperService.Engine::class.java.getDeclaredField("mSurfaceHolder").apply { isAccessible = true }
            .set(engine, object : BaseSurfaceHolder() {
                override fun lockCanvas() = Canvas(frame)
                override fun unlockCanvasAndPost(c: Canvas) {}
                override fun onUpdateSurface() {}
                override fun onRelayoutContainer() {}
                override fun onAllowLockCanvas() = true
                override fun isCreating() = false
                override fun setKeepScreenOn(on: Boolean) {}
            })
        // Clears to zero so the wait below sees the engine's first paint.
        frame.eraseColor(0)
        engine.onVisibilityChanged(true)
        waitFor { frame.getPixel(0, 0) != 0 }
        engine.onVisibilityChanged(false)
        return frame
    }

    @Test fun signedOutAsksToSignIn() {
        val f = draw()
        // Looks for any pure white pixel across the full width of rows 280–320, around the
        // vertical middle.
        assertTrue((280..320).any { y -> (0 until 400).any { x -> f.getPixel(x, y) == Color.WHITE } })
        assertTrue(server.requestCount == 0)
    }

    @Test fun drawsTheCapitalMapWithItsTowns() {
        signIn()
        serve("""{"name":"Rome","phase":"day","light":1,"radius":1,"rows":["..g",".gg","gg."],"palette":{"g":"#00ff00"},
            "relColors":{"own":"#ff0000"},"towns":[{"Q":0,"R":0,"rel":"own"}],"storms":[],"patrols":[],"moves":[]}""")
        val center = draw().getPixel(200, 300)
        // The only town, at Q0 R0 with rel own, maps to #ff0000. A high red and low green at the
        // center show the town is drawn over the green terrain.
        assertTrue(Color.red(center) > 200 && Color.green(center) < 80)
        assertTrue(server.takeRequest().path == "/api/widget/map?radius=8")
    }
}
