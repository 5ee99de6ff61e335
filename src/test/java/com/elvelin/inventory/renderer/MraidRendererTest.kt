/*
 * Drives the embedded and fullscreen MRAID renderers under Robolectric and checks the callbacks
 * that RecordingListener logs. Robolectric's WebView runs no script, so the tests fire
 * page-finished by hand and call the registered JavaScript interface object directly, as the
 * creative would. After each step the main looper is idled so that posted work runs before the
 * asserts. Started activities are read from the host's shadow and built with their intents to
 * follow expand and fullscreen flows.
 */
package com.elvelin.inventory.renderer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.common.settings.OMSettings
import com.elvelin.inventory.renderer.internal.mraid.MraidEmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.mraid.MraidFullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface
import java.time.Duration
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
class MraidRendererTest {
    /**
     * The renderers' coroutines run in this main-thread scope, which tearDown cancels so nothing
     * outlives the test.
     */
    private val scope = MainScope()
    private val listener = RecordingListener()
    /**
     * setup() drives the host activity through create, start and resume, so it can start the
     * renderer's activities.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After
    fun tearDown() = scope.cancel()

    /**
     * Runs every task queued on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What WebView does when the page has loaded; Robolectric's WebView runs no page. */
    private fun pageFinished(webView: WebView) {
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        idle()
    }

    /**
     * The cast fails the test if the renderer did not register its interface under this name.
     */
    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("AndroidMraidInterface") as MraidInboundInterface

    @Test
    fun inlineCreativeLoadsShowsClicksAndExpands() {
        val renderer = MraidEmbeddedInternalRenderer(scope, RendererSettings(preloadInBackground = false), listener)
        renderer.load(host, "<div id=\"ad\">Play now</div>")
        val webView = renderer.show(host) as WebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The page handed to the WebView holds both the creative markup and the injected mraid
        // script.
        assertTrue(page.data.contains("<div id=\"ad\">Play now</div>") && page.data.contains("window.mraid="))
        pageFinished(webView)
        assertEquals(listOf("loaded", "shown"), listener.events)
        // Once the page has finished, the renderer tells the creative it is ready by evaluating
        // script in the WebView.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("mraid._fireReady()"))

        // open() reports a click and starts an activity whose data is the given URL.
        bridge(webView).open("https://example.test/landing")
        idle()
        assertEquals("clicked", listener.events.last())
        assertEquals("https://example.test/landing", shadowOf(host).nextStartedActivity.dataString)

        bridge(webView).expand()
        idle()
        // expand() opens the fullscreen activity, which is then built from that intent to reach
        // its WebView by view id.
        val expanded = shadowOf(host).nextStartedActivity
        assertEquals(MraidFullscreenRendererActivity::class.java.name, expanded.component?.className)
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, expanded).setup()
        val expandedView = screen.get().findViewById<WebView>(9999)
        // unload() from the expanded view reports expanded then collapsed and finishes the
        // fullscreen activity.
        bridge(expandedView).unload()
        idle()
        assertEquals(listOf("expanded", "collapsed"), listener.events.takeLast(2))
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun fullscreenCreativeShowsAndClosesFromTheCreative() {
        val renderer = MraidFullscreenInternalRenderer(scope, RendererSettings(preloadInBackground = false), listener)
        renderer.load(host, "<p>Interstitial</p>")
        // The fullscreen renderer shows by starting its own activity rather than returning a view.
        renderer.show(host)
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val webView = screen.get().findViewById<WebView>(9999)
        pageFinished(webView)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("mraid._fireReady()"))

        // A reward grant makes the close button visible and later shows up as "completed" before
        // "closed".
        bridge(webView).rewardGranted()
        idle()
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.navidad_close_button).visibility)
        bridge(webView).close()
        idle()
        assertEquals(listOf("loaded", "shown", "completed", "closed"), listener.events)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun closeButtonComesAfterPlayTimeAndSkipAsksFirst() {
        // The close button is due after 5 seconds of play, a skip dialog guards closing, and OM is
        // not required.
        val settings = RendererSettings(preloadInBackground = false, showCloseButtonAfter = 5.seconds, isSkipDialogEnabled = true,
            omSettings = OMSettings(omRequired = false))
        val renderer = MraidFullscreenInternalRenderer(scope, settings, listener)
        renderer.load(host, "<p>Rewarded</p>")
        renderer.show(host)
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val close = screen.get().findViewById<View>(R.id.navidad_close_button)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, close.visibility)
        // Time spent paused does not count toward the delay: 4 seconds played, 10 paused, then 1
        // more after resume reaches the 5 seconds.
        screen.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, close.visibility)
        screen.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, close.visibility)

        close.performClick()
        idle()
        // With the skip dialog on, the click only opens a dialog, and nothing closes until its
        // negative button is pressed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(listener.events.contains("closed"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("closed", listener.events.last())
        assertTrue(screen.get().isFinishing)
    }
}
