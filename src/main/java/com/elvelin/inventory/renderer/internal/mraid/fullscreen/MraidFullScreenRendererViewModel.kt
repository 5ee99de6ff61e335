/*
 * Drives a fullscreen MRAID ad screen. It looks up a session from the registry by id, builds UI
 * settings from it, and turns screen events into state flows for the close button, the skip dialog
 * and finishing. Pausing and resuming the view always go together with the playback hook
 * scheduler, whose single hook reveals the close button after the configured delay. Closing paths
 * end in finish, which releases the session and sends Closed. onCleared also cleans up, releases
 * and removes the session from the registry.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEvent
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.logger.RLog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MraidFullScreenRendererViewModel(sessionId: String?) : ViewModel() {

    val settings: UiSettings
    val mraidWebView: MraidSingleViewManager?

    private val session: MraidFullscreenAdSession? = sessionId?.let {
        MraidFullscreenAdSessionRegistry.get(it)
    }

    private val playbackHookScheduler = PlaybackProgressHookScheduler(
        scope = viewModelScope,
        hooks = arrayOf(
            PlaybackHook(
                position = session?.settings?.showCloseButtonAfter?.inWholeMilliseconds
            ) {
                // Runs when the scheduler reaches this hook's position; it can only enable the
                // close button, never hide it.
                _showCloseButton.value = true
            }
        )
    )

    private val _showCloseButton = MutableStateFlow(false)
    val isCloseEnabled: StateFlow<Boolean> = _showCloseButton.asStateFlow()

    /**
     * Set only by the first OnRewardReceived; once true, the close button finishes without asking
     * through the skip dialog.
     */
    private var isCompleted = false

    private val _showSkipDialog = MutableStateFlow(false)
    val showSkipDialog: StateFlow<Boolean> = _showSkipDialog.asStateFlow()

    /**
     * Without a session this starts true so the screen closes at once; otherwise it turns true
     * when the session is released by finish, onCleared or the view's close.
     */
    val finishActivity: StateFlow<Boolean> = session?.isReleased ?: MutableStateFlow(true)

    sealed interface Event {

        data object OnRewardReceived : Event

        data object OnCloseButtonClicked : Event
        data object OnSkipDialogShown : Event
        data object OnSkipConfirmed : Event
        data object OnSkipCanceled : Event

        data object OnBackPressed : Event

        data object OnForeground : Event
        data object OnBackground : Event
    }

    init {
        mraidWebView = session?.view

        // Local copy lets the compiler smart-cast the nullable property inside this block.
        val session = session
        settings = if (session != null) {
            val s = session.settings
            UiSettings(
                isIgnoreSafeArea = s.isIgnoreSafeArea ?: true,
                targetOrientation = s.orientation
            )
        } else {
            UiSettings()
        }

        // Close requests from the view take the same path as the close button, so an uncompleted
        // ad with the skip dialog enabled asks first.
        session?.onCloseRequest = {
            onEvent(Event.OnCloseButtonClicked)
        }
    }

    override fun onCleared() {
        session?.view?.cleanup()
        session?.release()
        session?.let {
            MraidFullscreenAdSessionRegistry.remove(it.id)
        }
    }

    fun onEvent(event: Event) {
        log(event.toString())

        when (event) {

            Event.OnBackPressed -> {
                if (session == null) return

                // An open dialog is dismissed by back before anything else is considered.
                if (_showSkipDialog.value) {
                    _showSkipDialog.value = false
                    return
                }

                // Back is ignored until the close button is visible. Example: close shown and
                // reward received with backPressEnabled true finishes; with backPressEnabled false
                // and the skip dialog enabled, the dialog opens instead.
                if (_showCloseButton.value) {
                    if (session.settings.backPressEnabled && isCompleted) {
                        finish()
                    } else if (session.settings.isSkipDialogEnabled) {
                        _showSkipDialog.value = true
                    } else {
                        finish()
                    }
                }
            }

            Event.OnForeground -> {
                // Stays paused while the skip dialog is up; OnSkipCanceled does the resume in that
                // case.
                if (!_showSkipDialog.value && session != null) {
                    session.view.onResume()
                    playbackHookScheduler.onPlay()
                }
            }

            Event.OnBackground -> {
                if (session != null) {
                    session.view.onPause()
                    playbackHookScheduler.onPause()
                }
            }

            Event.OnRewardReceived -> {
                if (session != null && !isCompleted) {
                    isCompleted = true
                    _showCloseButton.value = true
                }
            }

            Event.OnCloseButtonClicked -> {
                if (session != null) {
                    // Example: close clicked before any reward with the skip dialog enabled opens
                    // the dialog; after the reward it finishes.
                    if (session.settings.isSkipDialogEnabled && !isCompleted) {
                        _showSkipDialog.value = true
                    } else {
                        finish()
                    }
                }
            }

            Event.OnSkipConfirmed -> {
                finish()
            }

            Event.OnSkipCanceled -> {
                _showSkipDialog.value = false
                if (session != null) {
                    session.view.onResume()
                    playbackHookScheduler.onPlay()
                }
            }

            Event.OnSkipDialogShown -> {
                if (session != null) {
                    session.view.onPause()
                    playbackHookScheduler.onPause()
                }
            }

        }
    }

    /**
     * Cleanup and release come before Closed is sent; release flips isReleased, which
     * finishActivity exposes, so the screen is told to close.
     */
    private fun finish() {
        val session = session ?: return

        session.view.cleanup()
        session.release()

        session.receiver.send(MraidEvent.Closed)
    }

    private fun log(msg: String) =
        RLog.v(RLog.Tag.MRAID, "[${MraidFullScreenRendererViewModel::class.simpleName}] $msg")

    /**
     * Defaults are used when there is no session: the safe area is ignored and no orientation is
     * forced.
     */
    data class UiSettings(
        val isIgnoreSafeArea: Boolean = true,
        val targetOrientation: RenderingOrientation? = null,
    )
}
