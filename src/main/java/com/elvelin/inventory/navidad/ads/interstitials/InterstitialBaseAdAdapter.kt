package com.elvelin.inventory.navidad.ads.interstitials

import android.app.Activity

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext

/**
 * Base adapter class for all ad adapters that implements the [InterstitialAdAdapter] interface.
 * All the ad adapters that handle interstitial ads should inherit from here.
 */
abstract class InterstitialBaseAdAdapter constructor(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
    ) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), InterstitialAdAdapter {

    /**
     * Shows the Ad. We delegate the call to [showAd] after doing some work.
     *
     * @param activity the Activity that will be shown on
     */
    override fun showNewAd(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback
    ) {
        // The thread check runs before the callback is stored or the ad is shown.
        taskExecutorService.ensureMainThread()

        // Set before showAd so events the subclass reports while showing reach this caller. A
        // later call overwrites it.
        setAdAdapterShowCallback(adAdapterShowCallback)
        showAd(activity)

    }

    /**
     * Shows the Ad.
     *
     * @param activity the Activity that will be shown on
     */
    abstract fun showAd(activity: Activity)

    /**
     * Gets the filter context the the adapter.
     *
     * @return the filter context the the adapter
     */
    override fun getFilterContext(): AdapterFilterContext {
        // Only network name and ad unit id are set, so filters cannot tell apart adapters sharing
        // both.
        return adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }
    }
}
