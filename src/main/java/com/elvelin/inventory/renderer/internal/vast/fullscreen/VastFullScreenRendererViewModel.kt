/*
 * Drives a full-screen VAST ad screen from a session looked up in VastFullscreenAdSessionRegistry
 * by id. It turns that session's settings into UI settings and exposes three state flows:
 * close-button availability, skip-dialog visibility and whether the activity should finish. The
 * close button is enabled by a playback hook, by video completion, or by any controller state
 * other than video showing. UI events go through onEvent, which pauses and resumes the renderer
 * and the hook scheduler, opens the skip dialog or closes the ad through finish.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class VastFullScreenRendererViewModel(
    sessionId: String?
) : ViewModel() {

    data class UiSettings(
        val isIgnoreSafeArea: Boolean = true,
        val targetOrientation: RenderingOrientation? = null
    )

    /**
     * A null sessionId or an id the registry does not resolve leaves session null, so every event
     * handler returns without effect.
     */
    private val session = sessionId?.let { VastFullscreenAdSessionRegistry.get(it) }

    /**
     * Fields the session leaves unset fall back to UiSettings defaults: a null isIgnoreSafeArea
     * becomes true.
     */
    val settings = session?.settings?.let {
        UiSettings(
            isIgnoreSafeArea = it.isIgnoreSafeArea ?: true,
            targetOrientation = it.orientation
        )
    } ?: UiSettings()

    /**
     * The single hook takes its position from the configured showCloseButtonAfter delay and its
     * action enables the close button; onPlay and onPause calls from onEvent drive the scheduler.
     */
    private val playbackHookScheduler = PlaybackProgressHookScheduler(
        scope = viewModelScope,
        hooks = arrayOf(
            PlaybackHook(
                position = session?.settings?.showCloseButtonAfter?.inWholeMilliseconds,
                action = { _showCloseButton.value = true },
            )
        )
    )
    /**
     * Never reset to false in this class, so once enabled the close button stays available.
     */
    private val _showCloseButton = MutableStateFlow(false)
    val isCloseEnabled = _showCloseButton.asStateFlow()

    private val _showSkipDialog = MutableStateFlow(false)
    val showSkipDialog: StateFlow<Boolean> = _showSkipDialog.asStateFlow()

    /**
     * With no session this is true from the start, so the screen closes at once; otherwise it
     * mirrors the session's released state.
     */
    val finishActivity: StateFlow<Boolean> = session?.isReleased() ?: MutableStateFlow(true)

    init {
        viewModelScope.launch {
            // Marks the ad as completed once the video has played to the end
            session?.controller?.events?.collectLatest { event ->
                if (event == VastVideoEvent.VIDEO_COMPLETED) {
                    isCompleted = true
                    _showCloseButton.value = true
                }
            }
        }
        viewModelScope.launch {
            // Outside of video playback the close button is always available; a preloaded video
            // is about to play, so the playback hook decides until then.
            session?.controller?.state?.collectLatest { state ->
                if (state != VastController.State.VIDEO_SHOWING && state != VastController.State.VIDEO_PRELOADED) {
                    _showCloseButton.value = true
                }
            }
        }
    }

    /**
     * The controller is cleaned up and the session released before its id is removed, so the
     * registry no longer hands this session out.
     */
    override fun onCleared() {
        session?.controller?.cleanup()
        session?.release()
        session?.id?.let { VastFullscreenAdSessionRegistry.remove(it) }
    }

    fun onCloseButtonLayout(view: View?) {
        session?.controller?.closeButtonView = view
    }

    fun getControllerContent(): View? {
        return session?.controller?.showContent()
    }

    fun onEvent(event: Event) {
        log("$event")

        when (event) {
            is Event.OnForeground -> {
                // While the skip dialog is open, returning to the foreground does not restart the
                // scheduler; OnSkipCanceled restarts it.
                if (_showSkipDialog.value) {
                    return
                }

                session?.run {
                    playbackHookScheduler.onPlay()
                } ?: return
            }

            is Event.OnBackground -> {
                session?.run {
                    playbackHookScheduler.onPause()
                } ?: return
            }

            is Event.OnCloseButtonClicked -> {
                session?.run {
                    // The dialog appears only for a video still showing, not yet completed, with
                    // the dialog enabled in settings; any other case closes directly.
                    if (controller.state.value == VastController.State.VIDEO_SHOWING &&
                        !isCompleted && settings.isSkipDialogEnabled
                    ) {
                        _showSkipDialog.value = true
                    } else {
                        finish()
                    }
                } ?: return
            }

            is Event.OnSkipDialogShown -> {
                session?.run {
                    // Both the renderer and the scheduler pause, so time spent in the dialog does
                    // not count toward the close-button delay.
                    controller.rendererView.onPause()
                    playbackHookScheduler.onPause()
                } ?: return
            }

            is Event.OnSkipConfirmed -> {
                // Only reports the skip to the controller; finish is not called here.
                _showSkipDialog.value = false

                session?.run {
                    controller.onVideoEvent(VastVideoEvent.VIDEO_SKIPPED)
                } ?: return
            }

            is Event.OnSkipCanceled -> {
                _showSkipDialog.value = false

                session?.run {
                    controller.rendererView.onResume()
                    playbackHookScheduler.onPlay()
                } ?: return
            }

            is Event.OnBackPressed -> {
                // An open dialog is dismissed, and back is ignored while the close button is
                // hidden. For example, with a completed video, backPressEnabled false and the
                // dialog enabled, back opens the skip dialog.
                session?.run {
                    if (_showSkipDialog.value) {
                        _showSkipDialog.value = false
                    } else if (_showCloseButton.value) {
                        if (settings.backPressEnabled && isCompleted) {
                            finish()
                        } else if (settings.isSkipDialogEnabled) {
                            _showSkipDialog.value = true
                        } else {
                            finish()
                        }
                    }
                } ?: return
            }
        }
    }

    /**
     * Set only by the event collector on VIDEO_COMPLETED; it suppresses the skip dialog on close
     * and permits back-press finishing.
     */
    internal var isCompleted = false

    /**
     * Reports VIDEO_CLOSED to the controller and Closed to the receiver, then cleans up and
     * releases the session, which finishActivity observes.
     */
    internal fun finish() {
        session?.run {
            controller.onVideoEvent(VastVideoEvent.VIDEO_CLOSED)
            receiver.send(VastEvent.Closed)
            controller.cleanup()
            release()
        } ?: return
    }

    private fun log(msg: String) {
        RLog.v(tag = RLog.Tag.VAST, message = "[VastFullScreenRendererViewModel] $msg")
    }

    sealed interface Event {
        data object OnForeground : Event
        data object OnBackground : Event
        data object OnBackPressed : Event
        data object OnCloseButtonClicked : Event
        data object OnSkipDialogShown : Event
        data object OnSkipConfirmed : Event
        data object OnSkipCanceled : Event
    }
}
