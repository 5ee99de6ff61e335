/*
 * Renders a VAST ad in its own fullscreen activity. load builds the creative picker from the
 * activity's orientation and pixel size, an optional OM controller and a VastController tied to
 * the shared event receiver, then starts asynchronous preprocessing. Once the receiver has set
 * LOADED, show wraps the controller, settings and receiver in a VastFullscreenAdSession and
 * registers it. It then launches VastFullscreenRendererActivity with only the session id, which
 * the activity resolves through the registry. Controller events drive the state and the listener,
 * and failures call cleanup, which unregisters and releases the session, releases the controller
 * and resets the state to IDLE.
 */
package com.elvelin.inventory.renderer.internal.vast

import android.app.Activity
import android.content.res.Configuration
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.FullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenAdSession
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenAdSessionRegistry
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.CoroutineScope

class VastFullscreenInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : FullscreenInternalRenderer {

    /**
     * Handles each VastEvent from the controller or the fullscreen session; once cleanup has
     * cleared vastController, every later event is ignored, so a released session cannot reach the
     * listener.
     */
    private val receiver = VastEventReceiver(scope) { event ->
        log("event=$event")
        if (vastController == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return@VastEventReceiver
        }
        when (event) {
            VastEvent.Loaded -> {
                state = FullscreenInternalRenderer.State.LOADED
                listener.onLoaded()
            }

            is VastEvent.LoadFailed -> {
                // Cleanup comes first, so the listener is notified only after the session and
                // controller are gone and the state is IDLE.
                cleanup()
                listener.onLoadFailed(event.error)
            }
            VastEvent.Shown -> {
                state = FullscreenInternalRenderer.State.SHOWN
                listener.onShown()
            }
            is VastEvent.ShowFailed -> {
                cleanup()
                listener.onShowFailed(event.error)
            }
            is VastEvent.Clicked -> listener.onClicked()
            VastEvent.Closed -> listener.onClosed()
            VastEvent.Completed -> listener.onCompleted()
        }
    }
    /**
     * Non-null from load until cleanup; the receiver checks it to decide whether events are still
     * wanted.
     */
    internal var vastController: VastController? = null

    override var state: FullscreenInternalRenderer.State = FullscreenInternalRenderer.State.IDLE
        private set

    /**
     * Set only by launchActivity and cleared by cleanup, so it is non-null only while a fullscreen
     * screen may be open.
     */
    private var fullscreenAdSession: VastFullscreenAdSession? = null

    init {
        state = FullscreenInternalRenderer.State.IDLE
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        // LOADING lasts until the receiver gets Loaded or LoadFailed.
        state = FullscreenInternalRenderer.State.LOADING

        val screenOrientation = when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNSPECIFIED
        }
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val screenHeight = activity.resources.displayMetrics.heightPixels

        val vastCreativePicker = VastCreativePicker(
            screenOrientation,
            screenWidth,
            screenHeight,
        )

        val omController = if (settings.omSettings.omRequired) {
            OMController(settings.omSettings, scope).also {
                it.initController(activity)
            }
        } else {
            null
        }

        vastController = VastController(
            activity = activity,
            vastCreativePicker = vastCreativePicker,
            omController = omController,
            rendererSettings = settings,
            vastEventReceiver = receiver,
            scope = scope,
        )

        // Returns at once; the outcome comes back later through the receiver.
        vastController?.preprocessContentAsync(content)
    }

    override fun show(activity: Activity) {
        val controller = vastController
        // Show is allowed only in LOADED, so a call while LOADING, after a failed load or after
        // cleanup reports NOT_LOADED and launches nothing.
        if (controller == null || state != FullscreenInternalRenderer.State.LOADED) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return
        }
        if (state == FullscreenInternalRenderer.State.SHOWN) {
            listener.onShowFailed(RendererError(RendererErrorCode.ALREADY_SHOWN))
            return
        }
        // State is set before the activity starts; the Shown event later sets it again and
        // notifies the listener.
        state = FullscreenInternalRenderer.State.SHOWN
        launchActivity(activity, controller)
    }

    override fun cleanup() {
        // Removing the session from the registry means the activity can no longer resolve it by
        // id; releasing it finishes a screen still open for it.
        fullscreenAdSession?.let {
            VastFullscreenAdSessionRegistry.remove(it.id)
            it.release()
        }
        fullscreenAdSession = null
        vastController?.cleanup()
        vastController = null
        state = FullscreenInternalRenderer.State.IDLE
    }

    private fun launchActivity(activity: Activity, controller: VastController) {
        // The receiver is passed as the session's event emitter, so events raised from the
        // fullscreen activity pass through the same callback and state handling.
        val session = VastFullscreenAdSession(
            vastController = controller,
            settings = settings,
            eventEmitter = receiver,
        )
        fullscreenAdSession = session

        // Registered before launch so the session can be resolved by id when the new activity
        // starts.
        VastFullscreenAdSessionRegistry.put(session)

        VastFullscreenRendererActivity.launch(activity, session.id)
    }

    private fun log(msg: String) {
        RLog.d(RLog.Tag.VAST, "[VastAdRenderer] $msg")
    }
}
