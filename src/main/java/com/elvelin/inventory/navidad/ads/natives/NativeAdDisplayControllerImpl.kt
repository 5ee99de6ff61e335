/*
 * Shows and closes a native ad for one ad unit, on top of the shared AdDisplayController. show
 * stores the caller's callback and emits an "api-ad-show" telemetry event. showAd then fetches the
 * stored ad unit result and either reports a failure on the main thread (no result, or an empty
 * view map) or hands the wrapped views to the NativeAdAdapter through invokeShow with the
 * DISPLAYED state. closeAd leaves a READY result alone; any other result is marked EXPIRED,
 * reported to the result processor and closed on the adapter, and the stored callback is cleared.
 */
package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity
import android.view.View

import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

internal class NativeAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits
) : AdDisplayController(adDisplayRegistry, adUnitResultProcessor, taskExecutorService, appServices), NativeBaseAdDisplayController {

    override fun isAdReady(): Boolean {
        // With no stored result the ad counts as not ready; otherwise the answer comes from the
        // adapter, which is cast to NativeAdAdapter.
        val adUnitResult = retrieveAdUnitResult(false)
            ?: return false

        return (adUnitResult.adAdapter as NativeAdAdapter).isAdReady()
    }

    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback, adViews: Map<String, View>) {
        logger().info(LogMarkers.getFor(adUnit), "show")

        appServices.lifecycleTelemetry.emit(
            apiLifecycleEvent(eventName = "api-ad-show", adUnit = adUnit)
        )

        // Stored before showAd runs, so the callback is already in place for every outcome showAd
        // reports.
        this.o7AdsShowCallback = o7AdsShowCallback
        showAd(activity, adViews)

        logger().debug("show() - Exit")
    }

    override fun closeAd() {
        val adUnitResult = retrieveAdUnitResult(false)
            ?: return

        // A result still in READY was never shown, so closing does nothing and the ad stays ready.
        if (adUnitResult.state == AdUnitResultStates.READY) {
            logger().debug("closeAd() - Ad state is ${adUnitResult.state}, ad was not shown yet - Exit")
            return
        }

        // The EXPIRED state is handed to the result processor before the adapter is told to close.
        adUnitResult.state = AdUnitResultStates.EXPIRED
        adUnitResultProcessor.onUpdateAdUnitResult(adUnit, adUnitResult)

        (adUnitResult.adAdapter as NativeAdAdapter).closeAd()
        o7AdsShowCallback = null
    }

    private fun showAd(activity: Activity, adViews: Map<String, View>) {
        val adUnitResult = retrieveAdUnitResult(true)
        if (adUnitResult == null) {
            // A missing result is reported on the main thread through fireAdNotReady, and nothing
            // is shown.
            taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
            logger().debug("showAd() - Ad unit result null - Exit")
            return
        }

        // An empty map gives the adapter nowhere to draw the ad, so the show fails with
        // NO_NATIVE_VIEWS_GIVEN on the main thread.
        if (adViews.isEmpty()) {
            logger().debug("AdResult is null")
            taskExecutorService.executeTaskOnMainThread {
                adShowFailed(adUnitResult.adAdapter, SiriusError(ShowCode.NO_NATIVE_VIEWS_GIVEN))
            }

            logger().debug("showAd() - Exit")
            return
        }

        val nativeAdAdapter = adUnitResult.adAdapter as NativeAdAdapter
        val viewGroup = NativeAdPlaceholderViews(adViews)

        // invokeShow gets the result, the DISPLAYED state and a task. The task signals
        // onAdWillShow and then passes this controller as the show callback, along with the
        // wrapped views, to the adapter.
        invokeShow(
            adUnitResult,
            task = {
                onAdWillShow(nativeAdAdapter)
                nativeAdAdapter.showNativeAd(activity, this, viewGroup)
            },
            state = AdUnitResultStates.DISPLAYED
        )
    }

}
