/*
 * Shared base for rewarded ad adapters. showNewAd requires the main thread, registers the show
 * callback and then calls the subclass's showAd with just the activity. invokeAdCompleted sets the
 * SDK-dismissed verification flag to true and then posts the completion dispatch to the main
 * thread. The filter context carries the network name and ad unit id from the creation context.
 */
package com.elvelin.inventory.navidad.ads.rewarded

import android.app.Activity

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext

abstract class RewardedBaseAdAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RewardedAdAdapter {

    override fun showNewAd(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback) {
        taskExecutorService.ensureMainThread()
        setAdAdapterShowCallback(adAdapterShowCallback)
        // The subclass gets only the activity; events reach the caller through the callback
        // registered just above.
        showAd(activity)
    }

    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
        providerNetworkName = creationContext.common.adNetworkName
        adUnitId = creationContext.common.adUnit.id
    }

    override fun invokeAdCompleted() {
        // The flag is set on the calling thread before the dispatch is posted, so it is already
        // true when completion is dispatched.
        callbackVerification.testVerifySdkDismissed = true
        taskExecutorService.executeTaskOnMainThread { adAdapterCallbackDispatcher.dispatchAdCompleted(this) }
    }

    abstract fun showAd(activity: Activity)
}
