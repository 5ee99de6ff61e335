/*
 * Maps each player event to a URL list from the media config and sends one GET per URL. Start,
 * quartiles, complete, impression, close, end-card view and error go through once, which remembers
 * a key per event so repeats do nothing; pause, resume, mute, unmute, skip and clicks fire every
 * time.
 */
package com.elvelin.inventory.renderer.internal.vast.player.tracker

import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.networking.Http

/**
 * Fires the VAST document's impression, tracking, click and error URLs for the player's events.
 * Impression and progress events (start, quartiles, complete) fire at most once.
 */
internal class VastEventTracker(private val vastMediaConfig: VastMediaConfig) {
    private val firedOnce = mutableSetOf<String>()

    fun onVideoShown() = once("impression") {
        // The impression also fires the creativeView tracking URLs, in the same batch.
        fire(vastMediaConfig.impressionUrls + events(TrackingEvent.CREATIVE_VIEW))
    }

    fun onVideoStarted() = once("start") { fire(events(TrackingEvent.START)) }

    fun onVideoFirstQuartile() = once("firstQuartile") { fire(events(TrackingEvent.FIRST_QUARTILE)) }

    fun onVideoMidpoint() = once("midpoint") { fire(events(TrackingEvent.MIDPOINT)) }

    fun onVideoThirdQuartile() = once("thirdQuartile") { fire(events(TrackingEvent.THIRD_QUARTILE)) }

    fun onVideoCompleted() = once("complete") { fire(events(TrackingEvent.COMPLETE)) }

    fun onVideoSkipped() = fire(events(TrackingEvent.SKIP))

    fun onVideoPaused() = fire(events(TrackingEvent.PAUSE))

    fun onVideoResumed() = fire(events(TrackingEvent.RESUME))

    fun onVideoMuted() = fire(events(TrackingEvent.MUTE))

    fun onVideoUnmuted() = fire(events(TrackingEvent.UNMUTE))

    fun onVideoClicked() = fire(vastMediaConfig.mediaClickTracking)

    /**
     * Closing fires the closeLinear URLs followed by the close URLs, as one list.
     */
    fun onVideoClosed() = once("close") { fire(events(TrackingEvent.CLOSE_LINEAR) + events(TrackingEvent.CLOSE)) }

    fun onEndCardShown() = once("endCardView") {
        // With no companion the list is empty and nothing is sent.
        fire(vastMediaConfig.companion?.trackingEventUrls?.get(TrackingEvent.CREATIVE_VIEW).orEmpty())
    }

    fun onEndCardClicked() = fire(vastMediaConfig.companion?.companionClickTrackingUrls.orEmpty())

    fun onEndCardClosed() = fire(vastMediaConfig.companion?.trackingEventUrls?.get(TrackingEvent.CLOSE).orEmpty())

    fun onVideoError() = once("error") { fire(vastMediaConfig.errorUrls.filterNotNull()) }

    private fun events(event: TrackingEvent): List<String> = vastMediaConfig.trackingEventMap[event].orEmpty()

    private fun once(key: String, block: () -> Unit) {
        // add returns false for a key already present, so the block runs only the first time.
        if (firedOnce.add(key)) block()
    }

    private fun fire(urls: List<String>) {
        // URLs are trimmed and blank ones dropped before sending.
        urls.map { it.trim() }.filter { it.isNotEmpty() }.forEach { url ->
            runCatching {
                // Exceptions thrown while queueing, such as from a malformed URL, are logged and
                // the remaining URLs still go; failures of the request itself reach onError.
                Http.enqueueGetRequest(
                    url = url,
                    onError = { RLog.w(RLog.Tag.VAST, "[VastEventTracker] $url failed: $it") },
                )
            }.onFailure { RLog.w(RLog.Tag.VAST, "[VastEventTracker] bad tracking url $url", it) }
        }
    }
}
