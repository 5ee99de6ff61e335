/*
 * A stopwatch that measures how long the current ad has been shown and calls back on its own
 * thread when the time it was started for has passed.
 */
package com.elvelin.inventory.navidad.core.display.stopwatch

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

interface StopWatchTimerCallback {
    /** [isTimerThread] is true when called from the timer's own thread. */
    fun timeLimitReached(isTimerThread: Boolean)
}

class StopWatchTimer(
    private val callback: StopWatchTimerCallback,
    name: String,
) {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    private var scheduled: ScheduledFuture<*>? = null

    /** Time measured before the current run. */
    private var accumulatedMillis = 0L

    /** Start of the current run (nanoTime), or null while stopped. */
    private var runStartNanos: Long? = null

    /** The time measured since the last fresh start, including the current run. */
    val elapsedTime: Long
        @Synchronized get() = accumulatedMillis +
            (runStartNanos?.let { TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - it) } ?: 0L)

    /** Moves the measured time to [elapsedMillis]; a running stopwatch goes on from there. */
    @Synchronized
    fun setElapsedTime(elapsedMillis: Long) {
        accumulatedMillis = elapsedMillis
        if (runStartNanos != null) runStartNanos = System.nanoTime()
    }

    /**
     * Calls back after [timeMillis], replacing any pending call. A fresh start ([isFreshStart])
     * measures from zero; otherwise the measured time goes on from where it was.
     */
    @Synchronized
    fun start(timeMillis: Long, isFreshStart: Boolean) {
        scheduled?.cancel(false)
        accumulatedMillis = if (isFreshStart) 0L else elapsedTime
        runStartNanos = System.nanoTime()
        scheduled = scheduler.schedule(
            { callback.timeLimitReached(true) },
            timeMillis.coerceAtLeast(0L),
            TimeUnit.MILLISECONDS,
        )
    }

    /** Cancels the pending call and pauses the measured time. */
    @Synchronized
    fun stop() {
        scheduled?.cancel(false)
        scheduled = null
        accumulatedMillis = elapsedTime
        runStartNanos = null
    }

    /** The time left until [targetMillis] of measured time, never negative. */
    fun calculateRemainingTimeMillis(targetMillis: Long): Long =
        (targetMillis - elapsedTime).coerceAtLeast(0L)
}
