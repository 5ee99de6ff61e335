package com.elvelin.inventory.renderer.utils

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs [action] once, when playback has lasted [position] ms in total; a null position never fires. */
class PlaybackHook(val position: Long?, val action: () -> Unit) {
    internal var fired = false
}

/**
 * Counts play time only between onPlay() and onPause(), and fires each hook once when the
 * accumulated time reaches its position.
 */
class PlaybackProgressHookScheduler(
    private val scope: CoroutineScope,
    private val hooks: Array<PlaybackHook>,
) {
    private var playedMs = 0L
    private var playingSince: Long? = null
    private var job: Job? = null

    fun onPlay() {
        if (playingSince != null) return
        val since = SystemClock.elapsedRealtime()
        playingSince = since
        job = scope.launch {
            hooks.filter { it.position != null && !it.fired }
                .sortedBy { it.position }
                .forEach { hook ->
                    delay(hook.position!! - (playedMs + SystemClock.elapsedRealtime() - since))
                    hook.fired = true
                    hook.action()
                }
        }
    }

    fun onPause() {
        val since = playingSince ?: return
        playedMs += SystemClock.elapsedRealtime() - since
        playingSince = null
        job?.cancel()
        job = null
    }
}
