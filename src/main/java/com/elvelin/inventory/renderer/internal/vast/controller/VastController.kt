/*
 * Parses VAST XML into a media configuration, preloads its video into the player view, then turns
 * player events into tracking calls, Open Measurement calls and receiver events.
 * preprocessContentAsync must run before playback: it sets the tracker and media config, and until
 * both are set, onVideoEvent only forwards events to the events flow. Playback progress drives the
 * clickability hook, and completion or skip hands over to an optional end card. The state flow
 * records the progress from preloading through showing to the end card or done, and cleanup
 * returns it to INITIALIZED.
 */
package com.elvelin.inventory.renderer.internal.vast.controller

import android.app.Activity
import android.view.View
import androidx.core.net.toUri
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.VastXmlContentParser
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig
import com.elvelin.inventory.renderer.internal.vast.player.VastVideoPlayerView
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.internal.vast.player.tracker.VastEventTracker
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.intent.UriActionHandler
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.renderer.utils.ui.removeFromParent
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * omController is optional, and every measurement call below is skipped through a safe call when
 * it is null.
 */
internal class VastController(
    private val activity: Activity,
    private val vastCreativePicker: VastCreativePicker,
    private val omController: OMController?,
    private val rendererSettings: RendererSettings,
    private val vastEventReceiver: VastEventReceiver,
    private val scope: CoroutineScope
) {
    /**
     * Created on first use, which is either a companion being loaded or an end card being
     * requested.
     */
    private val endCardController: EndCardController by lazy { EndCardController() }

    /**
     * Assigned together with vastMediaConfig inside the preprocess coroutine and null before that,
     * so events arriving earlier skip all tracking.
     */
    private var vastEventTracker: VastEventTracker? = null
    private var vastMediaConfig: VastMediaConfig? = null

    /**
     * Set from outside; it is added as a CLOSE_AD obstruction only when an OM session starts on
     * VIDEO_PLAY, so it must be set before playback to be counted.
     */
    var closeButtonView: View? = null
    /**
     * onPlay and onPause are driven by the VIDEO_PLAY, VIDEO_RESUMED and VIDEO_PAUSED events, so
     * the hook's delay counts playing time as the scheduler tracks it.
     */
    private val playbackProgressHookScheduler =
        PlaybackProgressHookScheduler(
            scope = scope,
            hooks = arrayOf(
                PlaybackHook(rendererSettings.enableClickAfter?.inWholeMilliseconds) {
                    // Lets taps on the video produce VIDEO_CLICKED once the configured delay has
                    // passed.
                    rendererView.isClickEnabled = true
                })
        )
    /**
     * Makes Completed reach the receiver once per load; it is reset by preprocessContentAsync and
     * cleanup.
     */
    private val isCompletedSent = AtomicBoolean(false)

    /**
     * The player view reports every playback event back through onVideoEvent.
     */
    val rendererView: VastVideoPlayerView =
        VastVideoPlayerView(
            activity = activity,
            videoEventDispatcher = ::onVideoEvent,
            rendererSettings = rendererSettings,
            scope = scope
        )

    /**
     * A parse failure, a missing media config or a missing media URL leaves the state at
     * VIDEO_PRELOADING; only a failed preload moves it to DONE.
     */
    enum class State {
        INITIALIZED,
        VIDEO_PRELOADING,
        VIDEO_PRELOADED,
        VIDEO_SHOWING,
        SHOWING_END_CARD,
        DONE
    }

    private val _state: MutableStateFlow<State> = MutableStateFlow(State.INITIALIZED)
    val state: StateFlow<State>
        get() = _state.asStateFlow()

    /**
     * No replay and ten buffered slots; with SUSPEND a full buffer suspends the emitting
     * coroutine, not the onVideoEvent caller, because each emit runs in its own launched
     * coroutine.
     */
    val events: MutableSharedFlow<VastVideoEvent> by lazy {
        MutableSharedFlow(0, 10, BufferOverflow.SUSPEND)
    }

    fun preprocessContentAsync(content: String) {
        log("preprocessContentAsync")
        _state.value = State.VIDEO_PRELOADING

        // Cleared so a reloaded creative can report completion again.
        isCompletedSent.set(false)
        scope.launch {
            val vastResponse =
                when (val result = VastXmlContentParser.parse(content)) {
                    is VastXmlContentParser.ParseResult.Success -> result.vastResponse
                    is VastXmlContentParser.ParseResult.Failure -> {
                        // The coroutine ends here, so no tracker or media config is set for this
                        // content.
                        vastEventReceiver.send(VastEvent.LoadFailed(RendererError(RendererErrorCode.LOAD_FAILED, "Parsing error: ${result.message}")))
                        return@launch
                    }
                }
            // A null pick is reported the same way as a parse failure.
            val vastMediaConfig =
                vastCreativePicker.pickVastMediaConfigFromVastResponse(vastResponse) ?: run {
                    vastEventReceiver.send(VastEvent.LoadFailed(RendererError(RendererErrorCode.LOAD_FAILED, "Could not parse media config")))
                    return@launch
                }
            // Both fields must be non-null before onVideoEvent acts on anything beyond forwarding
            // to the events flow.
            vastEventTracker = VastEventTracker(vastMediaConfig)
            this@VastController.vastMediaConfig = vastMediaConfig
            // Loading starts here, and showEndCardIfAvailable later finds the HTML only if this
            // load produced it.
            vastMediaConfig.companion?.let { endCardController.loadEndCard(it) }

            // Without a media URL the coroutine ends silently, with neither Loaded nor LoadFailed
            // sent.
            val mediaUrl = vastMediaConfig.mediaFile?.url ?: return@launch
            // These caching events pass the null checks now but fall into the ignored branch, so
            // they only reach the events flow.
            onVideoEvent(VastVideoEvent.VIDEO_CACHING_STARTED)
            if (rendererView.onVideoPreload(mediaUrl)) {
                onVideoEvent(VastVideoEvent.VIDEO_CACHING_ENDED)
                onVideoEvent(VastVideoEvent.VIDEO_PRELOADED)
                _state.value = State.VIDEO_PRELOADED
                vastEventReceiver.send(VastEvent.Loaded)
            } else {
                // Routed through onVideoEvent, whose VIDEO_PRELOAD_FAILED branch sends LoadFailed
                // to the receiver.
                onVideoEvent(VastVideoEvent.VIDEO_PRELOAD_FAILED)
                _state.value = State.DONE
            }
        }
    }

    fun showContent(): View {
        log("showContent")
        rendererView.onShowVideo()
        // Detaches the view from any earlier parent so the caller can attach the returned view.
        rendererView.removeFromParent()
        _state.value = State.VIDEO_SHOWING
        return rendererView
    }

    fun onVideoEvent(event: VastVideoEvent) {
        log("onVideoEvent event=$event")
        // Every event is emitted, even one that arrives before preprocessing finishes, and the
        // emit runs asynchronously from the handling below.
        scope.launch { events.emit(event) }

        // Local copies of the mutable fields allow smart casts for the rest of the method.
        val vastEventTracker = vastEventTracker
        if (vastEventTracker == null) {
            log("onEvent - VastEventTracker not yet initialised")
            return
        }
        val vastMediaConfig = vastMediaConfig
        if (vastMediaConfig == null) {
            log("onEvent - VastMediaConfig not yet initialised")
            return
        }

        when (event) {
            VastVideoEvent.VIDEO_CACHING_STARTED, VastVideoEvent.VIDEO_CACHING_ENDED, VastVideoEvent.VIDEO_PRELOADED -> {
                // simply ignored - internal states here
            }

            VastVideoEvent.VIDEO_PRELOAD_FAILED -> {
                vastEventReceiver.send(VastEvent.LoadFailed(RendererError(RendererErrorCode.LOAD_FAILED, "VIDEO_PRELOAD_FAILED")))
            }

            VastVideoEvent.VIDEO_PLAY -> {
                playbackProgressHookScheduler.onPlay()
                // A session is configured on each VIDEO_PLAY, using the obstructions that exist at
                // that moment.
                omController?.configureAndStartAdSession(
                    rendererView.exoPlayerView,
                    friendlyObstructions(),
                    vastMediaConfig
                )
            }

            VastVideoEvent.VIDEO_SHOWN -> {
                vastEventReceiver.send(VastEvent.Shown)
                vastEventTracker.onVideoShown()
                val duration = rendererView.duration
                omController?.startMediaAdEvent(duration, rendererView.volume)
            }

            VastVideoEvent.VIDEO_STARTED -> {
                vastEventTracker.onVideoStarted()
            }

            VastVideoEvent.VIDEO_FIRST_QUARTILE -> {
                vastEventTracker.onVideoFirstQuartile()
                omController?.firstMediaAdEvent()
            }

            VastVideoEvent.VIDEO_MIDPOINT -> {
                vastEventTracker.onVideoMidpoint()
                omController?.midMediaAdEvent()
            }

            VastVideoEvent.VIDEO_THIRD_QUARTILE -> {
                vastEventTracker.onVideoThirdQuartile()
                omController?.thirdMediaAdEvent()
            }

            VastVideoEvent.VIDEO_COMPLETED -> {
                // completion is reported to the receiver only once
                if (!isCompletedSent.getAndSet(true)) {
                    vastEventReceiver.send(VastEvent.Completed)
                }
                // Unlike the receiver event, tracker and OM completion calls repeat on every
                // VIDEO_COMPLETED.
                vastEventTracker.onVideoCompleted()
                rendererView.controls.hideVideoControls()
                omController?.completeMediaAdEvent()
                // If no end card can be shown after completion, the state stays VIDEO_SHOWING.
                showEndCard(closeIfNotAvailable = false)
            }

            VastVideoEvent.VIDEO_SKIPPED -> {
                vastEventTracker.onVideoSkipped()
                rendererView.controls.hideVideoControls()
                omController?.skippedMediaAdEvent()
                // After a skip with no end card, the state becomes DONE.
                showEndCard(closeIfNotAvailable = true)
            }

            VastVideoEvent.VIDEO_PAUSED -> {
                // Pauses the scheduler so time spent paused does not count toward the click delay.
                playbackProgressHookScheduler.onPause()
                vastEventTracker.onVideoPaused()
                omController?.pauseMediaAdEvent()
            }

            VastVideoEvent.VIDEO_RESUMED -> {
                playbackProgressHookScheduler.onPlay()
                vastEventTracker.onVideoResumed()
                omController?.resumeMediaAdEvent()
            }

            VastVideoEvent.VIDEO_MUTED -> {
                vastEventTracker.onVideoMuted()
                omController?.volumeMediaAdEvent(rendererView.volume)
            }

            VastVideoEvent.VIDEO_UNMUTED -> {
                vastEventTracker.onVideoUnmuted()
                omController?.volumeMediaAdEvent(rendererView.volume)
            }

            VastVideoEvent.VIDEO_CLICKED -> {
                val clickThroughString = vastMediaConfig.mediaClickThrough
                // Both a null and an empty value stop here, before any tracking or receiver event.
                if (clickThroughString.isNullOrEmpty()) {
                    logW("No click through url present")
                    return
                }
                val clickThroughUri =
                    runCatching { clickThroughString.toUri() }.getOrNull()
                if (clickThroughUri == null) {
                    logW("Malformed click through url: $clickThroughString")
                    return
                }
                UriActionHandler.handleUrl(
                    context = activity,
                    url = clickThroughUri,
                    useInlineInstall = rendererSettings.useInlineInstall
                )
                // Tracking, the Clicked event and the OM click happen only after handleUrl has
                // been called with a usable URI.
                vastEventTracker.onVideoClicked()
                vastEventReceiver.send(VastEvent.Clicked)
                omController?.clickMediaAdEvent()
            }

            VastVideoEvent.VIDEO_CLOSED -> {
                vastEventTracker.onVideoClosed()
                omController?.finish()
            }

            VastVideoEvent.VIDEO_END_CARD_SHOW -> {
                vastEventTracker.onEndCardShown()
            }

            VastVideoEvent.VIDEO_END_CARD_CLICK -> {
                // The receiver gets the same Clicked event for the end card as for the video.
                vastEventReceiver.send(VastEvent.Clicked)
                vastEventTracker.onEndCardClicked()
            }

            VastVideoEvent.VIDEO_END_CARD_CLOSE -> {
                vastEventTracker.onEndCardClosed()
            }

            VastVideoEvent.VIDEO_ERROR -> {
                vastEventTracker.onVideoError()
                // Player errors are reported as show failures, unlike preload failures, which are
                // load failures.
                vastEventReceiver.send(VastEvent.ShowFailed(RendererError(RendererErrorCode.SHOW_FAILED, "VIDEO_ERROR")))
            }
        }
    }

    /**
     * The tracker, media config and end card controller keep their values, and only state, the
     * completion flag and the view are reset.
     */
    fun cleanup() {
        log("cleanup")
        _state.value = State.INITIALIZED
        isCompletedSent.set(false)
        rendererView.cleanup()
    }

    private fun friendlyObstructions(): Map<View, FriendlyObstructionPurpose> {
        // If closeButtonView is null, only the view's own obstructions are passed; with the map
        // plus operator, the close button's CLOSE_AD entry replaces any entry the view has for the
        // same View.
        return rendererView.friendlyObstructions + (closeButtonView?.let { mapOf(it to FriendlyObstructionPurpose.CLOSE_AD) }
            ?: emptyMap())
    }

    private fun showEndCard(closeIfNotAvailable: Boolean) {
        // Runs on Main because showEndCardIfAvailable loads the end card into the player view.
        scope.launch(Dispatchers.Main) {
            if (showEndCardIfAvailable()) {
                _state.value = State.SHOWING_END_CARD
            } else if (closeIfNotAvailable) {
                _state.value = State.DONE
            }
        }
    }

    private suspend fun showEndCardIfAvailable(): Boolean {
        // Returns false when no HTML was loaded, either because there was no companion or because
        // its loading gave nothing, or when the view cannot create the end card view.
        val endCardHtml = endCardController.endCardHtml ?: return false
        val endCardView = rendererView.loadEndCard(endCardHtml) ?: return false
        // Moves OM measurement to the end card view that now takes the video's place.
        omController?.updateMainAdView(endCardView)
        return true
    }

    private fun log(msg: String) {
        // Every message carries the VAST tag and a class prefix so it can be filtered.
        RLog.d(RLog.Tag.VAST, "[VastController] $msg")
    }

    private fun logW(msg: String) {
        RLog.w(RLog.Tag.VAST, "[VastController] $msg")
    }
}
