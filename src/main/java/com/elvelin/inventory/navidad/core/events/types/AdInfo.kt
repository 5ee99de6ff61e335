/*
 * Waits a bounded time for an ad adapter's request context, emits an ad revenue telemetry event
 * when revenue data exists, and then hands the adapter's ad info to a caller-supplied function on
 * the main thread.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.sirius.api.AdInfo

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

internal val modularAdTypes = listOf(
    AdTypes.BANNER,
    AdTypes.MREC,
    AdTypes.NATIVE
)

internal fun dispatchWithWait(appServices: AppServices, adAdapter: BaseAdAdapter, postAdInfoEvent: (AdInfo) -> Unit) {
    // Launched in the executor's coroutine scope, so the function returns at once and the waiting
    // happens there.
    appServices.taskExecutorService.scope.launch {
        // With no context it sleeps a fixed 2700 ms; otherwise it waits at most 3000 ms, and a
        // timeout simply ends the wait.
        if (adAdapter.requestContext == null) {
            delay(2700)
        } else {
            withTimeoutOrNull(3000) {
                adAdapter.awaitRequestContext()
            }
        }

        // Read again after the wait; missing data only logs warnings.
        adAdapter.requestContext.also { requestContext ->
            if (requestContext == null) {
                logger().w("AdInfo - dispatchWithWait() - RequestContext is missing!")
            }

            if (requestContext?.extraParams == null) {
                logger().w("AdInfo - dispatchWithWait() - Revenue params are missing!")
            }

            val adInfo = adAdapter.adInfo
            // The revenue event needs both a context and an impression value.
            if (requestContext != null && adInfo.adImpressionValue != null) {
                appServices.lifecycleTelemetry.emit(
                    adapterLifecycleEvent(
                        "adp-ad-revenue",
                        adAdapter,
                        logAd = true
                    )
                )
            } else {
                logger().e( "No revenue data, skipping ad revenue event!")
            }

            // Posted in every case, whether or not a revenue event was emitted.
            appServices.taskExecutorService.executeTaskOnMainThread { postAdInfoEvent(adInfo) }
        }
    }
}

private fun logger(): Timber.Tree = Timber.internal("ad-info")
