/*
 * Shows a full-page ad for one ad unit on a given activity and relays the adapter's show, dismiss
 * and failure events back to the caller. show() keeps a weak reference to the activity and, on
 * supported API levels, its current cutout mode. It then queues the work on the executor's
 * sequential queue, where showAd fetches the ad unit result and lets invokeShow run the adapter.
 * adDismissed and adShowFailed restore the saved cutout mode; both dereference activityReference
 * with !!, so show must have run first. On failure the lifecycle listener may retry through showAd
 * before the caller's callback receives the error.
 */
package com.elvelin.inventory.navidad.core.display

import android.app.Activity
import android.os.Build

import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter
import com.elvelin.inventory.navidad.core.common.getCurrentDisplayCutout
import com.elvelin.inventory.navidad.core.common.setDisplayCutout
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

import java.lang.ref.WeakReference

class FullpageAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override protected val adUnit: AdUnits,
) : AdDisplayController(
    adDisplayRegistry = adDisplayRegistry,
    adUnitResultProcessor = adUnitResultProcessor,
    taskExecutorService = taskExecutorService,
    appServices = appServices,
) , FullpageAdDisplayController {

    /**
     * Held weakly so the controller does not keep the activity alive; it is read back when the ad
     * ends or fails, to restore the cutout mode.
     */
    private var activityReference: WeakReference<Activity>? = null
    private val defaultDisplayCutout = 2 // WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER

    /**
     * Overwritten in show only on supported API levels, and restored on dismissal or failure.
     */
    private var previousDisplayCutout: Int? = 3

    /**
     * True only from API 28 (P) up to, but not including, VANILLA_ICE_CREAM; every cutout read and
     * write in this class is guarded by it.
     */
    private val supportsDisplayCutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM

    override fun show(activity: Activity, callback: O7AdsShowCallback?) {
        activityReference = WeakReference(activity)

        if(supportsDisplayCutout) {
            // Read on the caller's thread before the queued task runs, so the mode restored later
            // is the one in effect before this show changed it.
            previousDisplayCutout  = activity.getCurrentDisplayCutout()
        }

        taskExecutorService.executeTaskSequentially {
            logger().info(LogMarkers.getFor(adUnit), "show")
            appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))
            adShowLifecycleListener?.onFullpageAdShowRequested()
            // Set inside the queued task, so a later show replaces it; failures are reported to
            // whichever callback is current.
            o7AdsShowCallback = callback
            showAd(activity)
            logger().debug("show() - Exit")
        }
    }

    /**
     * Returns false when no ad unit result exists; a first attempt then reports not-ready itself,
     * while a retry leaves the failure report to adShowFailed.
     */
    private fun showAd(activity: Activity, isRetrying: Boolean = false): Boolean {
        val result = retrieveAdUnitResult(fireEvent = true)?.apply {
            (adAdapter as FullpageAdAdapter).let { adAdapter ->
                if (supportsDisplayCutout) {
                    // Only adapters whose network is not "elvelin" get the default cutout mode.
                    // The change is posted to the main thread because it touches the window.
                    if (adAdapter.adNetworkName != "elvelin") {
                        taskExecutorService.executeTaskOnMainThread {
                            activity.setDisplayCutout(defaultDisplayCutout)
                        }
                    }
                }
                // The task runs onAdWillShow and then showNewAd, handing the adapter this
                // controller.
                invokeShow(
                    adUnitResult = this,
                    task = {
                        onAdWillShow(adAdapter)
                        adAdapter.showNewAd(activity, this@FullpageAdDisplayControllerImpl)
                    },
                    state = AdUnitResultStates.EXPIRED
                )
            }
        }
        if (result == null) {
            if (!isRetrying) {
                taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
            }
            logger().debug("showAd() - Ad unit result null - Exit")
            return false
        }
        return true
    }

    /**
     * Base handling runs first, then the listener learns which provider showed.
     */
    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)
        adShowLifecycleListener?.onFullpageAdShown(adProviderId = adAdapter.adProviderId)
    }

    override fun adDismissed(adAdapter: AdAdapter) {
        super.adDismissed(adAdapter)

        if (supportsDisplayCutout) {
            // Puts back the mode saved in show; nothing happens if the activity was collected.
            activityReference!!.get()?.setDisplayCutout(previousDisplayCutout)
        }
    }

    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        // Main thread required, because this method changes the window and may call the callback
        // directly at the end.
        taskExecutorService.ensureMainThread()


        if (supportsDisplayCutout) {
            activityReference!!.get()?.setDisplayCutout(previousDisplayCutout)
        }

        val adProviderId = adAdapter?.adProviderId ?: null
        logger().info(LogMarkers.getFor(adUnit), "Ad show failed: ${adProviderId ?: "null"} [$error]")

        // Plain let, not ?.let, so the block still runs when the activity is gone; activity is
        // then null and no retry is scheduled.
        activityReference?.get().let { activity ->
            if (adAdapter != null) adProviderId?.let { adProviderId ->
                adShowLifecycleListener?.let { listener ->
                    // The listener decides whether the show is retried
                    listener.onAdShowFailed(adProviderId) { shouldRetry ->
                        if (shouldRetry && activity != null) {
                            // The retry goes through the sequential queue with isRetrying = true;
                            // if no result is found again, the original error goes to the callback
                            // instead of a not-ready event.
                            taskExecutorService.executeTaskSequentially {
                                if (!showAd(activity, isRetrying = true)) {
                                    taskExecutorService.executeTaskOnMainThread {
                                        o7AdsShowCallback?.onAdShowFailed(
                                            adInfo = adAdapter.adInfo,
                                            error = error,
                                            params = AdCallbackParams.from(
                                                adAdapter,
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            // Reached when the listener declines a retry or the activity is gone.
                            taskExecutorService.executeTaskOnMainThread {
                                o7AdsShowCallback?.onAdShowFailed(
                                    adInfo = adAdapter.adInfo,
                                    error = error,
                                    params = AdCallbackParams.from(
                                        adAdapter,
                                    )
                                )
                            }
                        }
                    }
                    // Returns from adShowFailed, so when the listener exists and the adapter and
                    // provider id are non-null, its decision replaces the direct callback below.
                    return
                }
            }

            // Reached without an adapter, provider id or listener; this runs on the main thread
            // because of ensureMainThread above.
            o7AdsShowCallback?.onAdShowFailed(
                adInfo = adAdapter?.adInfo,
                error = error,
                params = AdCallbackParams.from(adAdapter)
            )
        }

    }

}
