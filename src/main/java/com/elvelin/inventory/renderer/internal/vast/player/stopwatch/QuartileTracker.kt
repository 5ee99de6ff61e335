/*
 * Polls the player every 250 ms on the main thread while tracking, reporting the time left and
 * each quartile as playback passes it.
 */
package com.elvelin.inventory.renderer.internal.vast.player.stopwatch

import androidx.media3.exoplayer.ExoPlayer
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Polls the player's position while tracking, reports the remaining milliseconds to [onProgress]
 * and each quartile once to [onEvent].
 */
internal class QuartileTracker(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val onEvent: (VastVideoEvent) -> Unit,
    private val onProgress: (Long) -> Unit,
) {
    private val quartiles = listOf(
        0.25 to VastVideoEvent.VIDEO_FIRST_QUARTILE,
        0.5 to VastVideoEvent.VIDEO_MIDPOINT,
        0.75 to VastVideoEvent.VIDEO_THIRD_QUARTILE,
    )
    /**
     * Index of the next quartile to report; it is never reset, so stopping and restarting cannot
     * repeat a quartile.
     */
    private var reached = 0
    private var job: Job? = null

    fun startTracking() {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Main) {
            while (true) {
                val duration = player.duration
                val position = player.currentPosition
                // A duration of zero or less means it isn't known yet, so that poll reports
                // nothing.
                if (duration > 0) {
                    onProgress((duration - position).coerceAtLeast(0))
                    // Every quartile passed since the last poll fires in order: with a 20,000 ms
                    // duration at 16,000 ms after a seek, the first quartile, midpoint and third
                    // quartile fire together.
                    while (reached < quartiles.size && position >= duration * quartiles[reached].first) {
                        onEvent(quartiles[reached++].second)
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopTracking() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 250L
    }
}
