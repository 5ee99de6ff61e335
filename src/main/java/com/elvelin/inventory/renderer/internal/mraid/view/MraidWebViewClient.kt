package com.elvelin.inventory.renderer.internal.mraid.view

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.mraid.js.MraidDisplayMetrics
import com.elvelin.inventory.renderer.internal.mraid.js.MraidOutboundCommand
import com.elvelin.inventory.renderer.internal.mraid.js.executeJavaScript
import com.elvelin.inventory.renderer.internal.mraid.model.MraidPlacement
import com.elvelin.inventory.renderer.utils.intent.UriActionHandler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * When the page has loaded it tells the creative its placement and sizes and fires MRAID ready.
 * With [async] (a preloaded ad not on screen yet) the state stays "loading" until the ad is
 * shown; otherwise the ad is "default" ("expanded" when [isExpanded]) and viewable at once.
 */
internal class MraidWebViewClient(
    private val scope: CoroutineScope,
    private val displayMetrics: MraidDisplayMetrics,
    private val async: Boolean,
    private val isExpanded: Boolean,
    private val placement: MraidPlacement,
    private val onAdLoaded: () -> Unit,
    private val onLoadError: (RendererError) -> Unit,
) : WebViewClient() {
    /** Set by a touch on the creative; only a navigation that follows one counts as a click. */
    val creativeTap = AtomicBoolean(false)
    private val loaded = AtomicBoolean(false)

    override fun onPageFinished(view: WebView, url: String?) {
        if (loaded.getAndSet(true)) return
        scope.launch(Dispatchers.Main) {
            val commands = mutableListOf(
                MraidOutboundCommand.SetPlacementType(placement),
                MraidOutboundCommand.SetScreenMetrics(displayMetrics),
                MraidOutboundCommand.SetSizeChanged(displayMetrics),
            )
            if (!async) {
                commands += MraidOutboundCommand.SetStateChanged(if (isExpanded) "expanded" else "default")
                commands += MraidOutboundCommand.SetVisibilityChange(true)
                commands += MraidOutboundCommand.SetExposureChange(true, displayMetrics)
            }
            commands += MraidOutboundCommand.SetReady
            commands.forEach { view.executeJavaScript(it) }
            onAdLoaded()
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame && !loaded.getAndSet(true)) {
            onLoadError(RendererError(RendererErrorCode.LOAD_FAILED, error.description?.toString()))
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        onLoadError(RendererError(RendererErrorCode.SHOW_FAILED, "WebView render process gone"))
        return true
    }

    /** The creative itself may not navigate; a link the user tapped opens outside the ad. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (creativeTap.getAndSet(false)) {
            UriActionHandler.handleUrl(view.context, request.url, useInlineInstall = false)
        }
        return true
    }

    companion object {
        val DELAY_BETWEEN_COMMANDS = 50.milliseconds
    }
}
