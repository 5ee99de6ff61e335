/*
 * Runs a fullscreen MRAID ad. load prepares a MraidSingleViewManager, and show hands it to a
 * fullscreen activity through a session registered by id. Events from the shared receiver are
 * turned into listener callbacks. Here Closed maps to onClosed, while Expand and UseCustomClose
 * are ignored. cleanup unregisters and releases the session before the manager is discarded.
 */
package com.elvelin.inventory.renderer.internal.mraid

import android.app.Activity

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.FullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEvent
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEventReceiver
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenAdSession
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenAdSessionRegistry
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import com.elvelin.inventory.renderer.utils.logger.RLog

import kotlinx.coroutines.CoroutineScope

internal class MraidFullscreenInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener
) : FullscreenInternalRenderer {
    /**
     * After cleanup viewManager is null, so late events from the web view are dropped here.
     */
    private val receiver = MraidEventReceiver(scope) { event ->
        log("event=$event")
        if (viewManager == null) {
            log("Received event after viewManager is cleaned up. Ignoring.")
            return@MraidEventReceiver
        }
        when (event) {
            is MraidEvent.LoadFailed -> {
                // Cleanup runs first, so state is already IDLE when the listener hears of the
                // failure.
                cleanup()
                listener.onLoadFailed(error = event.error)
            }

            MraidEvent.Loaded -> {
                state = FullscreenInternalRenderer.State.LOADED
                listener.onLoaded()
            }

            is MraidEvent.ShowFailed -> {
                cleanup()
                listener.onShowFailed(error = event.error)
            }

            MraidEvent.Shown -> {
                state = FullscreenInternalRenderer.State.SHOWN
                listener.onShown()
            }

            MraidEvent.Clicked -> listener.onClicked()

            MraidEvent.OnRewardReceived -> listener.onCompleted()

            // Closing only notifies the listener; the session and manager stay until cleanup is
            // called.
            MraidEvent.Closed -> listener.onClosed()

            // A fullscreen ad has nothing to expand into, so both events are ignored.
            MraidEvent.Expand,
            MraidEvent.UseCustomClose -> {}
        }
    }

    init {
        log("Created with settings=$settings")
    }

    /**
     * viewManager is set by load, and fullscreenAdSession by show.
     */
    private var viewManager: MraidSingleViewManager? = null
    private var fullscreenAdSession: MraidFullscreenAdSession? = null
    override var state: FullscreenInternalRenderer.State = FullscreenInternalRenderer.State.IDLE
        private set

    override fun load(activity: Activity, content: String) {
        this.state = FullscreenInternalRenderer.State.LOADING
        viewManager = MraidSingleViewManager(
            activity = activity,
            content = content,
            isExpanded = false,
            scope = scope,
            receiver = receiver,
            rendererSettings = settings
        )

        // With preloading, LOADED waits for the Loaded event from rendering. Otherwise it is
        // reported at once and rendering is left to show.
        if (settings.preloadInBackground) {
            viewManager?.render()
        } else {
            this.state = FullscreenInternalRenderer.State.LOADED
            listener.onLoaded()
        }
    }

    override fun show(activity: Activity) {
        // The local copy lets the null check smart-cast for the rest of the method.
        val mraidSingleViewManager = viewManager
        if (mraidSingleViewManager == null) {
            val error = RendererError(RendererErrorCode.NOT_LOADED)
            listener.onShowFailed(error)
            return
        }

        // A second show is an error here, unlike the embedded renderer, because it would launch a
        // second activity.
        if (state == FullscreenInternalRenderer.State.SHOWN) {
            val error = RendererError(RendererErrorCode.ALREADY_SHOWN)
            listener.onShowFailed(error)
            return
        }
        this.state = FullscreenInternalRenderer.State.SHOWN
        // The activity is launched before rendering starts, so the session is registered before
        // any content loads.
        launchActivity(activity, mraidSingleViewManager)

        if (settings.preloadInBackground) {
            mraidSingleViewManager.onShow()
            listener.onShown()
        } else {
            // No onShown here; it comes later from the Shown event once rendering finishes.
            mraidSingleViewManager.render()
        }
    }

    override fun cleanup() {
        // The session is removed from the registry so the activity can no longer look it up by id,
        // and released so a screen still open for it finishes.
        fullscreenAdSession?.let { MraidFullscreenAdSessionRegistry.remove(it.id); it.release() }
        fullscreenAdSession = null
        viewManager?.cleanup()
        viewManager = null
        // State goes back to IDLE so a later show reports NOT_LOADED instead of ALREADY_SHOWN.
        state = FullscreenInternalRenderer.State.IDLE
    }

    private fun launchActivity(
        activity: Activity,
        mraidSingleViewManager: MraidSingleViewManager
    ) {
        // The session is stored here so cleanup can later remove it from the registry and release
        // it.
        val session = MraidFullscreenAdSession(mraidSingleViewManager, settings, receiver)
        this.fullscreenAdSession = session
        MraidFullscreenAdSessionRegistry.put(session)
        MraidFullscreenRendererActivity.launch(
            parent = activity,
            adSessionId = session.id
        )
    }

    private fun log(msg: String) {
        RLog.d(RLog.Tag.MRAID, "[MraidFullscreenInternalRenderer] $msg")
    }
}
