/*
 * Shows a loaded splash ad for one ad unit. show logs the call, emits an api-ad-show lifecycle
 * event and stores the publisher's callback. showAd then fetches the ready ad unit result and
 * either reports not-ready on the main thread or hands display to the result's SplashAdAdapter
 * through invokeShow with the DISPLAYED state. The controller passes itself to the adapter as its
 * show callback, so adapter events come back through this controller.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

internal class SplashAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), SplashBaseAdDisplayController {
    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
        logger().info(LogMarkers.getFor(adUnit), "show")

        appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))
        // The callback is stored before showAd runs, so it is already in place even on the
        // not-ready path below.
        this.o7AdsShowCallback = o7AdsShowCallback

        showAd(activity)
        logger().debug("show() - Exit")
    }

    private fun showAd(activity: Activity) {
        val adUnitResult = retrieveAdUnitResult(true)
        if (adUnitResult == null) {
            taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
            logger().debug("showAd() - Ad unit result null - Exit")
            return
        }

        // A result whose adapter is not a SplashAdAdapter makes this cast throw
        // ClassCastException.
        val adAdapter = adUnitResult.adAdapter as SplashAdAdapter

        invokeShow(adUnitResult, {
            onAdWillShow(adAdapter)
            adAdapter.show(activity, this@SplashAdDisplayControllerImpl)
        }, AdUnitResultStates.DISPLAYED)
    }
}
