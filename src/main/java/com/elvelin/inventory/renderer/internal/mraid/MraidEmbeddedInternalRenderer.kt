/*
 * Drives an inline MRAID ad through load, show, expand and collapse, and turns web view events
 * into RendererListener callbacks. load builds a MraidSingleViewManager that posts events to one
 * shared MraidEventReceiver. show returns that manager's web view and adds a lifecycle observer to
 * the host. An Expand event builds a second manager over the same content and opens it in a
 * fullscreen activity through a registered session; Closed releases the session. While a session
 * exists, Loaded and Shown are not forwarded, so the inline state is kept.
 */
package com.elvelin.inventory.renderer.internal.mraid

import android.app.Activity
import android.view.View

import androidx.lifecycle.LifecycleOwner

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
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

internal class MraidEmbeddedInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener
) : EmbeddedInternalRenderer {
    /**
     * The inline and expanded managers share this receiver, so events from both arrive here. The
     * null check drops anything that arrives after cleanup has cleared viewManager.
     */
    private val receiver = MraidEventReceiver(scope) { event ->
        log("event=$event")
        if (viewManager == null) {
            log("Received event after viewManager is cleaned up. Ignoring.")
            return@MraidEventReceiver
        }
        when (event) {
            is MraidEvent.LoadFailed -> {
                cleanup()
                listener.onLoadFailed(event.error)
            }

            MraidEvent.Loaded -> {
                // While expanded, Loaded and Shown can come from the expanded copy rendering. They
                // must not move state back or notify the listener a second time.
                if (!isExpanded) {
                    state = EmbeddedInternalRenderer.State.LOADED
                    listener.onLoaded()
                }
            }

            is MraidEvent.ShowFailed -> {
                cleanup()
                listener.onShowFailed(event.error)
            }

            MraidEvent.Shown -> {
                if (!isExpanded) {
                    state = EmbeddedInternalRenderer.State.SHOWN
                    listener.onShown()
                }
            }

            is MraidEvent.Clicked -> listener.onClicked()

            MraidEvent.OnRewardReceived -> listener.onCompleted()

            MraidEvent.Expand -> {
                // A repeated Expand would otherwise open a second activity and replace the session
                // reference.
                if (isExpanded) {
                    log("Expanding skipped as ad is already expanded.")
                    return@MraidEventReceiver
                }
                // The expanded view is launched from the activity held by the inline manager, not
                // the one passed to show.
                viewManager?.activity?.let {
                    showExpanded(it)
                }
                listener.onExpanded()
            }

            MraidEvent.Closed -> {
                // Closed only collapses an expanded ad; the inline banner stays. Nulling the
                // session clears isExpanded, so later Loaded and Shown events are forwarded again.
                if (isExpanded) {
                    expandedAdSession?.release()
                    expandedAdSession = null
                    listener.onCollapsed()
                } else {
                    log("Closing of banner is ignored.")
                }
            }

            MraidEvent.UseCustomClose -> {}
        }
    }

    private val lifecycleObserver by lazy {
        MraidEmbeddedInternalRendererLifecycleObserver(this)
    }
    private var viewManager: MraidSingleViewManager? = null
    private var expandedViewManager: MraidSingleViewManager? = null
    private var expandedAdSession: MraidFullscreenAdSession? = null

    /**
     * Expansion is judged by the session alone; expandedViewManager is not consulted.
     */
    private val isExpanded
        get() = expandedAdSession != null

    /**
     * Moves IDLE to LOADING to LOADED to SHOWN, and back to IDLE on cleanup or on a load or show
     * failure.
     */
    override var state: EmbeddedInternalRenderer.State = EmbeddedInternalRenderer.State.IDLE
        private set

    init {
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        this.state = EmbeddedInternalRenderer.State.LOADING

        viewManager = MraidSingleViewManager(
            activity = activity,
            content = content,
            isExpanded = false,
            scope = scope,
            receiver = receiver,
            rendererSettings = settings
        )

        // With preloading, the web view renders now and LOADED waits for the Loaded event. Without
        // it, LOADED is reported at once and rendering is left to show.
        if (settings.preloadInBackground) {
            viewManager?.render()
        } else {
            this.state = EmbeddedInternalRenderer.State.LOADED
            listener.onLoaded()
        }
    }

    override fun show(activity: Activity): View? {
        if (viewManager == null) {
            val error = RendererError(RendererErrorCode.NOT_LOADED)
            listener.onShowFailed(error)
            return null
        }
        // A second show returns the same view without re-adding the observer or calling onShown
        // again.
        if (state == EmbeddedInternalRenderer.State.SHOWN) {
            return viewManager?.getWebView()
        }
        this.state = EmbeddedInternalRenderer.State.SHOWN

        (activity as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)

        // Preloaded content is already rendered, so onShown fires here. Otherwise rendering starts
        // now and onShown waits for the Shown event.
        if (settings.preloadInBackground) {
            viewManager?.onShow()
            listener.onShown()
        } else {
            viewManager?.render()
        }

        return viewManager?.getWebView()
    }

    /**
     * Every manager and the session are nulled, so the receiver ignores any later event.
     */
    override fun cleanup() {
        viewManager?.cleanup()
        viewManager = null
        expandedViewManager?.cleanup()
        expandedViewManager = null
        expandedAdSession?.release()
        expandedAdSession = null
        state = EmbeddedInternalRenderer.State.IDLE
    }

    private fun showExpanded(activity: Activity) {
        // The expanded copy reuses the inline content, or an empty string if the inline manager is
        // gone.
        val expandedViewManager = MraidSingleViewManager(
            activity = activity,
            content = viewManager?.content ?: "",
            isExpanded = true,
            scope = scope,
            receiver = receiver,
            rendererSettings = settings
        )
        launchActivity(activity, expandedViewManager)
        this.expandedViewManager = expandedViewManager
    }

    private fun launchActivity(
        activity: Activity,
        mraidSingleViewManager: MraidSingleViewManager
    ) {
        // Only the session id goes to the activity, which looks the session up in the registry.
        val session = MraidFullscreenAdSession(mraidSingleViewManager, settings, receiver)
        this.expandedAdSession = session
        MraidFullscreenAdSessionRegistry.put(session)
        MraidFullscreenRendererActivity.launch(
            parent = activity,
            adSessionId = session.id
        )
    }

    private fun log(msg: String) {
        RLog.d(RLog.Tag.MRAID, "[MraidEmbeddedRenderer] $msg")
    }

}
