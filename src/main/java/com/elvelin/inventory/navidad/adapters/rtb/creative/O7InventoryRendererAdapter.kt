package com.elvelin.inventory.navidad.adapters.rtb.creative

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.common.FullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.MraidEmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.mraid.MraidFullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.vast.VastEmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.vast.VastFullscreenInternalRenderer
import java.lang.ref.WeakReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Joins an RTB adapter to the creative renderers: loads a bid's creative (MRAID/HTML or VAST) into
 * an inline renderer (banners) or a fullscreen one (interstitials, rewarded), shows it, and relays
 * the renderer's events to the adapter's load and render callbacks.
 */
class O7InventoryRendererAdapter(private val adType: AdTypes) {
    private val scope = MainScope()
    private val isFullscreen = adType == AdTypes.INTERSTITIAL || adType == AdTypes.REWARDED

    private var embeddedRenderer: EmbeddedInternalRenderer? = null
    private var fullscreenRenderer: FullscreenInternalRenderer? = null
    private var activity: WeakReference<Activity>? = null
    private var loadCallback: RtbCreativeLoadCallback? = null
    private var renderCallback: RtbCreativeRenderCallback? = null

    private val listener = object : RendererListener {
        override fun onLoaded() {
            loadCallback?.onCreativeLoadSuccess()
        }

        override fun onLoadFailed(error: RendererError) {
            loadCallback?.onCreativeLoadFailure(AdAdapterLoadErrors.OTHER, "${error.code}: ${error.message}")
        }

        override fun onShown() {
            renderCallback?.onCreativeRenderSuccess()
        }

        override fun onShowFailed(error: RendererError) {
            renderCallback?.onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "${error.code}: ${error.message}")
        }

        override fun onClicked() {
            renderCallback?.onCreativeRenderClicked()
        }

        override fun onCompleted() {
            renderCallback?.onCreativeRenderCompleted()
        }

        override fun onClosed() {
            renderCallback?.onCreativeRenderClosed()
        }

        override fun onExpanded() {
            renderCallback?.onCreativeRenderExpanded()
        }

        override fun onCollapsed() {
            renderCallback?.onCreativeRenderCollapsed()
        }
    }

    /** Loads [creative] into a new renderer, replacing an earlier one; the outcome goes to [callback]. */
    fun loadCreative(activity: Activity, creative: String, isVideo: Boolean, callback: RtbCreativeLoadCallback) {
        logger().debug("loadCreative() - $adType, video: $isVideo")
        releaseRenderers()
        this.activity = WeakReference(activity)
        loadCallback = callback
        // MRAID markup is in hand and renders at show; video preloads its media. Rewarded ads can be
        // closed only once the reward is earned, interstitials after a few seconds.
        val settings = RendererSettings(
            preloadInBackground = isVideo,
            isFullscreen = isFullscreen,
            showCloseButtonAfter = if (adType == AdTypes.INTERSTITIAL) CLOSE_BUTTON_DELAY else null,
        )
        if (isFullscreen) {
            fullscreenRenderer = (if (isVideo) VastFullscreenInternalRenderer(scope, settings, listener)
            else MraidFullscreenInternalRenderer(scope, settings, listener)).also { it.load(activity, creative) }
        } else {
            embeddedRenderer = (if (isVideo) VastEmbeddedInternalRenderer(scope, settings, listener)
            else MraidEmbeddedInternalRenderer(scope, settings, listener)).also { it.load(activity, creative) }
        }
    }

    /** Shows a loaded fullscreen creative from the activity it was loaded with. */
    fun showCreative(callback: RtbCreativeRenderCallback) {
        renderCallback = callback
        val renderer = fullscreenRenderer
        val activity = activity?.get()
        if (renderer == null || activity == null) {
            callback.onCreativeRenderFailure(AdAdapterShowErrors.AD_NOT_READY, "No loaded creative to show")
            return
        }
        renderer.show(activity)
    }

    /** The view of a loaded inline creative, or null (reported to [callback]) when there is none. */
    fun getCreativeView(callback: RtbCreativeRenderCallback): View? {
        renderCallback = callback
        val renderer = embeddedRenderer
        val activity = activity?.get()
        if (renderer == null || activity == null) {
            callback.onCreativeRenderFailure(AdAdapterShowErrors.AD_NOT_READY, "No loaded creative to show")
            return null
        }
        return renderer.show(activity)
    }

    fun cleanUp() {
        logger().debug("cleanUp() - $adType")
        releaseRenderers()
        loadCallback = null
        renderCallback = null
        activity = null
        scope.cancel()
    }

    private fun releaseRenderers() {
        embeddedRenderer?.cleanup()
        fullscreenRenderer?.cleanup()
        embeddedRenderer = null
        fullscreenRenderer = null
    }

    private companion object {
        val CLOSE_BUTTON_DELAY = 5.seconds
    }
}
