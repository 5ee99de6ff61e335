/*
 * Delivers a single load outcome per selection to the caller's O7AdsLoadCallback, posting it to
 * the main thread through the TaskExecutorService. The success and failure paths share the
 * callbackDispatched flag, so whichever runs first wins and later calls do nothing until
 * endSelection() clears the flag. On success, the ad is read from AdStorageController when the
 * posted task runs, not when dispatch is called.
 */
package com.elvelin.inventory.navidad.core.selection.context

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.sirius.api.AdInfo
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class SelectorControllerContext(
    private val adStorageController: AdStorageController,
    val adUnit: AdUnits,
    private val callback: O7AdsLoadCallback?,
    val selectionId: Long,
    val customParameters: Map<String, Any>? = null
) {

    /**
     * Both dispatch methods set this with getAndSet, so at most one callback is posted between
     * calls to endSelection().
     */
    private val callbackDispatched = AtomicBoolean(false)

    fun dispatchAdLoaded(taskExecutorService: TaskExecutorService) {
        log("dispatchAdLoaded() - Entry")
        if (!callbackDispatched.getAndSet(true)) {
            log("dispatchAdLoaded() - onAdLoaded()")
            taskExecutorService.executeTaskOnMainThread(Runnable {
                val adAdapter =
                    adStorageController.retrieveAdResult(null)?.adAdapter
                val adInfo: AdInfo? = adAdapter?.adInfo
                // If storage has no result, the result has no adapter, or the adapter has no
                // adInfo, the caller receives a failure with SelectionCode.UNKNOWN instead of a
                // success.
                if (adInfo == null) {
                    callback?.onAdLoadFailed(SiriusError(SelectionCode.UNKNOWN))
                } else {
                    callback?.onAdLoaded(adInfo, AdCallbackParams.from(adAdapter))
                }
            })
        }
        log("dispatchAdLoaded() - Exit")
    }

    fun dispatchAdLoadFailed(
        taskExecutorService: TaskExecutorService,
        error: SiriusError
    ) {
        log("dispatchAdLoadFailed() - Entry")
        if (!callbackDispatched.getAndSet(true)) {
            log("dispatchAdLoadFailed() - onAdLoadFailed()")
            taskExecutorService.executeTaskOnMainThread { callback?.onAdLoadFailed(error) }
        }
        log("dispatchAdLoadFailed() - Exit")
    }

    fun endSelection() {
        log("endSelection()")
        // Re-arms dispatch so that the next selection using this context can report again.
        callbackDispatched.set(false)
    }

    private fun log(message: String) {
        Timber.internal("core").v("[SelectorControllerContext] $adUnit $message")
    }
}
