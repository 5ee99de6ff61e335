/*
 * Robolectric tests that drive the VAST renderers through load, show, playback, clicks and close.
 * Each test checks two things: the events the shared listener records and the tracking pings the
 * fixture receives. Each test builds a renderer on the shared coroutine scope and host activity,
 * loads fixture VAST, waits for the first listener event, and then shows the ad. play and
 * playUntil move time forward in steps: each step sleeps briefly on the real clock so background
 * threads can work, then advances Robolectric's main looper. tearDown cancels the scope and shuts
 * the fixture down after each test.
 */
package com.elvelin.inventory.renderer

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.elvelin.inventory.renderer.VastFixture.Companion.await
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface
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
        // Integer division sets the number of rounds: play(300) makes three rounds, advancing the
        // looper 300 ms for about 90 ms of real sleep, while play(50) makes none and does nothing.
        repeat((ms / 100).toInt()) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Plays until the listener has heard [event]. */
    private fun playUntil(event: String) = playUntil({ "no $event: ${listener.events}" }) { event in listener.events }

    /** Plays until [done]: the player's quartile polling runs on Robolectric's clock. */
    private fun playUntil(failure: () -> String, done: () -> Boolean) {
        // The deadline is 10 s of wall-clock time, not looper time. When it passes, check throws
        // IllegalStateException with the failure text, which lists what has been heard so far.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end, failure)
            play(100)
        }
    }

    /**
     * Dispatches a down and then an up at (5, 5) straight into the view, so the view sees one
     * complete touch.
     */
    private fun tap(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun inlineVideoPlaysToTheEndFiringTrackingAndClickThrough() {
        // Click-through is enabled 200 ms in. The test plays 300 ms after shown before tapping, so
        // the tap falls past that point.
        val renderer = VastEmbeddedInternalRenderer(scope, RendererSettings(enableClickAfter = 200.milliseconds), listener)
        renderer.load(host, fixture.vast())
        await { listener.events.isNotEmpty() }
        // Loading alone must produce exactly one event, loaded, before show is called.
        assertEquals(listOf("loaded"), listener.events)

        val view = renderer.show(host) as ViewGroup
        // Attaching the returned view to the host puts it on a window before playback is awaited.
        host.setContentView(view)
        playUntil("shown")
        play(300)
        tap(view.getChildAt(0))
        // The tap opens the click-through URL as an activity. nextStartedActivity takes that
        // intent off the shadow's queue.
        assertEquals("https://example.test/app", shadowOf(host).nextStartedActivity.dataString)
        playUntil("completed")
        assertEquals(listOf("loaded", "shown", "clicked", "completed"), listener.events)
        // containsAll ignores order and duplicates. skip must be absent because the video ran to
        // its end.
        val expected = listOf("impression", "start", "click", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        playUntil({ "pings: ${fixture.pings}" }) { fixture.pings.containsAll(expected) }
        assertFalse(fixture.pings.contains("skip"))
    }

    @Test
    fun fullscreenVideoIsSkippedThroughTheDialogToTheEndCardAndClosed() {
        // The close button is due 300 ms after start. The test checks that it is GONE at first and
        // VISIBLE once shown has been heard and 400 ms more have played.
        val settings = RendererSettings(preloadInBackground = false, isFullscreen = true, isSkipDialogEnabled = true,
            showCloseButtonAfter = 300.milliseconds)
        val renderer = VastFullscreenInternalRenderer(scope, settings, listener)
        val companion = """<Creative><CompanionAds><Companion width="300" height="250">
            <HTMLResource><![CDATA[<a>Install</a>]]></HTMLResource><TrackingEvents>
            <Tracking event="creativeView">${fixture.base}/card-view</Tracking></TrackingEvents>
            <CompanionClickTracking>${fixture.base}/card-click</CompanionClickTracking></Companion></CompanionAds></Creative>"""
        renderer.load(host, fixture.vast(companion = companion))
        await { listener.events.isNotEmpty() }
        renderer.show(host)
        // Robolectric only records the started intent, so the test builds the fullscreen activity
        // from that intent itself.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(VastFullscreenRendererActivity::class.java.name, started.component?.className)
        val screen = Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, started).setup().get()
        val close = screen.findViewById<View>(R.id.navidad_close_button)
        assertEquals(View.GONE, close.visibility)
        playUntil("shown")
        play(400)
        assertEquals(View.VISIBLE, close.visibility)

        // The first close while the video plays opens the skip dialog instead of finishing. Its
        // negative button skips to the end card and keeps the screen open.
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        play(300)
        assertFalse(screen.isFinishing)

        // The end card (an inline MRAID ad) has replaced the player.
        val endCard = screen.findViewById<WebView>(9999)
        assertTrue(shadowOf(endCard).lastLoadDataWithBaseURL.data.contains("<a>Install</a>"))
        // The shadow WebView never loads pages, so the test calls the page-finished callback by
        // hand and then idles the looper to run whatever that callback posted.
        shadowOf(endCard).webViewClient.onPageFinished(endCard, null)
        shadowOf(Looper.getMainLooper()).idle()
        (shadowOf(endCard).getJavascriptInterface("AndroidMraidInterface") as MraidInboundInterface).open("https://example.test/card")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.test/card", shadowOf(screen).nextStartedActivity.dataString)

        // This close, on the end card, finishes the screen. The only click in this test is the
        // card's open, and because the video was skipped, completed never appears.
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), listener.events)
        // Skipping must ping skip and closeLinear and leave complete unsent.
        await { fixture.pings.containsAll(listOf("impression", "start", "skip", "card-view", "card-click", "closeLinear")) }
        assertFalse(fixture.pings.contains("complete"))
    }

    @Test
    fun malformedVersionlessOrMissingMediaFailsTheLoad() {
        // Only the media URL changes, so the XML stays well formed and the load has to fail on the
        // media.
        val missingMedia = fixture.vast().replace("/media.mp3", "/missing.mp4")
        // Four inputs: XML cut off after Ad, an empty version attribute, a VMAP root, and missing
        // media. Each must give exactly one loadFailed event and leave the renderer IDLE.
        for (content in listOf("<VAST version=\"3.0\"><Ad>", fixture.vast(version = ""), "<VMAP/>", missingMedia)) {
            // The listener is shared across iterations, so it is cleared before each new renderer.
            listener.events.clear()
            val renderer = VastEmbeddedInternalRenderer(scope, RendererSettings(), listener)
            renderer.load(host, content)
            await { listener.events.isNotEmpty() }
            assertEquals(listOf("loadFailed:LOAD_FAILED"), listener.events)
            assertEquals(EmbeddedInternalRenderer.State.IDLE, renderer.state)
        }
    }
}
