/*
 * Sends the billing URLs of a shown bid through the fetcher on the task executor. The outcome of
 * each call is only logged; nothing is reported back to the adapter or retried.
 */
package com.elvelin.inventory.navidad.adapters.rtb.creative

import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.core.common.TaskExecutorCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.TaskExecutorServiceContext
import com.elvelin.inventory.navidad.logging.logger
import okhttp3.Response

/** Fires a shown bid's impression (billing) URLs through [RtbFetcher.callImpressions]. */
class ImpressionTracking(
    private val rtbFetcher: RtbFetcher,
    private val taskExecutorService: TaskExecutorService,
) {
    /**
     * One callback instance serves every call made by this tracker.
     */
    private val callback = object : TaskExecutorCallback<Response> {
        override fun onComplete(result: Response?, context: TaskExecutorServiceContext?) {
            logger().debug("Impression call ${result?.request?.url} ended with ${result?.code}")
            // The body is never read; closing the response releases its connection.
            result?.close()
        }

        override fun onFailure(throwable: Throwable?, context: TaskExecutorServiceContext?, error: SiriusError?) {
            logger().warn("Impression call failed: ${throwable?.message}")
        }

        override fun onTimeout(context: TaskExecutorServiceContext?) {
            logger().warn("Impression call timed out")
        }
    }

    /**
     * impressionUrls holds at most the winning bid's burl, so a bid without one passes an empty
     * list.
     */
    fun triggerImpressions(rtbContext: RtbContext) {
        rtbFetcher.callImpressions(rtbContext.impressionUrls, rtbContext, callback, taskExecutorService)
    }
}
