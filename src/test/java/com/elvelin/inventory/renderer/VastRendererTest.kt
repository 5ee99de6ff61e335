package com.elvelin.inventory.renderer

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.elvelin.inventory.renderer.VastFixture.Companion.await
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.VastEmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.vast.VastFullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import java.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VastRendererTest {
    private val scope = MainScope()
    private val listener = RecordingListener()
    private val fixture = VastFixture()
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After
    fun tearDown() {
        scope.cancel()
        fixture.shutdown()
    }

    /** Lets the player's clock (Robolectric's) run for [ms] while its threads work. */
    private fun play(ms: Long) {
        repeat((ms / 100).toInt()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun inlineVideoPlaysToTheEndFiringTrackingAndClickThrough() {
        val renderer = VastEmbeddedInternalRenderer(scope, RendererSettings(enableClickAfter = 200.milliseconds), listener)
        renderer.load(host, fixture.vast())
        await { listener.events.isNotEmpty() }
        assertEquals(listOf("loaded"), listener.events)

        val view = renderer.show(host) as ViewGroup
        host.setContentView(view)
        play(400)
        tap(view.getChildAt(0))
        assertEquals("https://example.test/app", shadowOf(host).nextStartedActivity.dataString)
        play(1500)
        assertEquals(listOf("loaded", "shown", "clicked", "completed"), listener.events)
        val expected = listOf("impression", "start", "click", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        await { fixture.pings.containsAll(expected) }
        assertFalse(fixture.pings.contains("skip"))
    }

    @Test
    fun fullscreenVideoIsSkippedThroughTheDialogAndClosed() {
        val settings = RendererSettings(isFullscreen = true, isSkipDialogEnabled = true, showCloseButtonAfter = 300.milliseconds)
        val renderer = VastFullscreenInternalRenderer(scope, settings, listener)
        renderer.load(host, fixture.vast())
        await { listener.events.isNotEmpty() }
        renderer.show(host)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(VastFullscreenRendererActivity::class.java.name, started.component?.className)
        val screen = Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, started).setup().get()
        val close = screen.findViewById<View>(R.id.navidad_close_button)
        assertEquals(View.GONE, close.visibility)
        play(400)
        assertEquals(View.VISIBLE, close.visibility)

        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        play(300)
        assertFalse(screen.isFinishing)
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "closed"), listener.events)
        await { fixture.pings.containsAll(listOf("impression", "start", "skip", "closeLinear")) }
        assertFalse(fixture.pings.contains("complete"))
    }

    @Test
    fun malformedVersionlessOrMissingMediaFailsTheLoad() {
        val missingMedia = fixture.vast().replace("/media.wav", "/missing.mp4")
        for (content in listOf("<VAST version=\"3.0\"><Ad>", fixture.vast(version = ""), "<VMAP/>", missingMedia)) {
            listener.events.clear()
            val renderer = VastEmbeddedInternalRenderer(scope, RendererSettings(), listener)
            renderer.load(host, content)
            await { listener.events.isNotEmpty() }
            assertEquals(listOf("loadFailed:LOAD_FAILED"), listener.events)
            assertEquals(EmbeddedInternalRenderer.State.IDLE, renderer.state)
        }
    }
}
