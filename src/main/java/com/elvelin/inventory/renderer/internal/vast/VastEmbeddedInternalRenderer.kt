/*
 * Renders a VAST ad as an embedded view. load reads the activity's orientation and pixel size into
 * a creative picker and, if settings require it, sets up an OM controller. It then builds a
 * VastController wired to a shared event receiver and starts preprocessing the content
 * asynchronously. The receiver's callback moves the state to LOADED or SHOWN and forwards each
 * event to the listener, while failures tear everything down through cleanup. load must come
 * before show, and cleanup returns the renderer to IDLE, after which late events are dropped.
 */
package com.elvelin.inventory.renderer.internal.vast

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.CoroutineScope

class VastEmbeddedInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : EmbeddedInternalRenderer {

    /**
     * Handles each VastEvent sent by the controller; events that arrive after cleanup has set
     * vastController to null are dropped, so a late callback from a released controller neither
     * reaches the listener nor changes state.
     */
    private val receiver = VastEventReceiver(scope) { event ->
        log("event=$event")
        if (vastController == null) {
            log("Received event after controller is cleaned up. Ignoring.")
            return@VastEventReceiver
        }
        when (event) {
            VastEvent.Loaded -> {
                state = EmbeddedInternalRenderer.State.LOADED
                listener.onLoaded()
            }

            is VastEvent.LoadFailed -> {
                // Cleanup runs before the listener is told, so by then the state is IDLE and there
                // is no controller; a following show reports NOT_LOADED.
                cleanup()
                listener.onLoadFailed(event.error)
            }

            VastEvent.Shown -> {
                state = EmbeddedInternalRenderer.State.SHOWN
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

    private var vastController: VastController? = null

    override var state: EmbeddedInternalRenderer.State = EmbeddedInternalRenderer.State.IDLE
        private set

    init {
        log("Created with settings=$settings")
        state = EmbeddedInternalRenderer.State.IDLE
    }

    override fun load(activity: Activity, content: String) {
        state = EmbeddedInternalRenderer.State.LOADING

        // ORIENTATION_SQUARE and ORIENTATION_UNDEFINED both map to UNSPECIFIED here.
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

        // The OM controller is created only when the settings require it, and it is initialised
        // with the activity before the VastController receives it.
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

        // Returns at once; the result arrives later as Loaded or LoadFailed through the receiver.
        vastController?.preprocessContentAsync(content)
    }

    override fun show(activity: Activity): View? {
        val controller = vastController
        if (controller == null) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }
        // A repeated show returns the view already built instead of rendering again.
        if (state == EmbeddedInternalRenderer.State.SHOWN) {
            return controller.rendererView
        }
        // State becomes SHOWN before showContent runs, so the Shown event only repeats it and
        // notifies the listener.
        state = EmbeddedInternalRenderer.State.SHOWN
        return controller.showContent()
    }

    /**
     * Safe to call in any state; with no controller it only resets the state to IDLE.
     */
    override fun cleanup() {
        vastController?.cleanup()
        vastController = null
        state = EmbeddedInternalRenderer.State.IDLE
    }

    private fun log(msg: String) {
        RLog.v(RLog.Tag.VAST, "[VastAdRenderer] $msg")
    }
}
