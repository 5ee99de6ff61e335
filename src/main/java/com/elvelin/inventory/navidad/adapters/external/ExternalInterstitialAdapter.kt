/*
 * Adapts an outside network's full-page proxy to the SDK's interstitial adapter. A load first
 * records the network's IBA status for static integrations, then launches the shared
 * loadAdCoroutine on the task executor's scope, which initializes the network and calls
 * proxy.load. The proxy's events come back through callback, which sends loads and bidder
 * impressions through the two open hooks and ignores rewards.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.toAdapterDisableReason
import kotlinx.coroutines.launch

/**
 * External interstitial adapter: the outside network's proxy loads and shows the ad, this adapter
 * reports its events (see ExternalBannerAdapter).
 */
internal open class ExternalInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val staticIntegration: Boolean,
    internal val proxy: FullpageAdProviderProxy
) : InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * The placement's configured IBA flag; interest-based ads also need the legislation to allow
     * the vendor.
     */
    internal val ibaPlacement = creationContext.common.isIba

    override val disabled: AdAdapter.DisableReason?
        get() = proxy.disabled?.toAdapterDisableReason()

    /**
     * The hooks are called inside lambdas, so a subclass override of invokeLoadedCallback or
     * invokeBidderImpressionCallback is the one that runs when the event fires.
     */
    val callback: AdProviderProxyCallback =
        ExternalProxyCallback(this, { invokeLoadedCallback() }, { invokeBidderImpressionCallback() }, {})

    override fun getFilterContext(): AdapterFilterContext =
        externalFilterContext(adNetworkName, creationContext.common.adUnit.id, ibaPlacement, storageCount, staticIntegration)

    override fun loadAd(activity: Activity) {
        // setIba runs on the calling thread before the launch, so getFilterContext already sees
        // this load's IBA status.
        if (staticIntegration) SdkStateConfigurator.setIba(adNetworkName, ibaPlacement, appServices)
        appServices.taskExecutorService.scope.launch {
            // Runs on the task executor's scope; only the proxy's load itself is moved to the main
            // thread.
            loadAdCoroutine(activity, proxy, adNetworkName, ibaPlacement, appServices, callback)
        }
    }

    override fun showAd(activity: Activity) = proxy.show(activity)

    override fun cleanupAdapter() = proxy.clean()

    /** Call this to notify the network has finished loading. */
    open fun invokeLoadedCallback() = invokeAdLoaded()

    /** Hook for bidder impressions; does nothing by default. */
    open fun invokeBidderImpressionCallback() {}
}
