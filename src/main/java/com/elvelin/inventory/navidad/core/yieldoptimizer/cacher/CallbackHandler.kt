/*
 * The load requests waiting on the cacher. Each waiting callback hears the outcome once, on the
 * main dispatcher; a request that waits longer than the notification timeout makes the cacher
 * answer it with what it has (NotificationTimeoutExpired).
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.sirius.api.AdInfo
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CallbackHandler(
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val channel: Channel<CacherMessage>,
    private val logId: String,
) {
    private val callbacks = mutableListOf<AdLoadCallback>()
    private var timeoutJob: Job? = null

    val isPending: Boolean get() = callbacks.isNotEmpty()

    /** Adds a waiting request; the timeout restarts with it. */
    fun start(callback: AdLoadCallback, timeout: Duration?) {
        callbacks.add(callback)
        timeoutJob?.cancel()
        timeoutJob = timeout?.let {
            scope.launch {
                delay(it)
                channel.trySend(CacherMessage.NotificationTimeoutExpired)
            }
        }
    }

    fun dispatchLoaded(adInfo: AdInfo, adapter: AdAdapter) {
        YoLog.d("CallbackHandler", "dispatchLoaded: $logId, adProviderId=${adapter.adProviderId}, pending=${callbacks.size}")
        finish(AdSelectorResults.FINISHED_FILL)
    }

    fun dispatchFailed(error: A11AdLoadError) {
        YoLog.d("CallbackHandler", "dispatchFailed: $logId, error=$error, pending=${callbacks.size}")
        finish(error.toSelectorResult())
    }

    /** Stops the timeout; waiting requests end as interrupted. */
    fun cancel() = finish(AdSelectorResults.FINISHED_INTERRUPTED)

    private fun finish(result: AdSelectorResults) {
        timeoutJob?.cancel()
        timeoutJob = null
        if (callbacks.isEmpty()) return
        val waiting = callbacks.toList()
        callbacks.clear()
        scope.launch(mainDispatcher) { waiting.forEach { it.onLoadFinished(result) } }
    }
}
