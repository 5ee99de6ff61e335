/*
 * Adapts a network's BannerAdProviderProxy to the base banner adapter: the proxy does the network
 * work, and the base class tracks lifecycle and callbacks. Construction relaxes callback checks
 * for some networks and hands the ad size to the proxy. loadAd runs the base load, records IBA
 * state for static integrations and starts the load coroutine on the app's task scope. Network
 * events come back through the callback object, which forwards them into the base class's invoke
 * methods, and the view to display is taken from the proxy on request.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.SampleAdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.toAdapterDisableReason
import kotlinx.coroutines.launch

/**
 * Simple external ad adapter - shows an ad using a proxy
 */
internal open class ExternalBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val staticIntegration: Boolean,
    internal val proxy: BannerAdProviderProxy
) : BannerBaseAdAdapter(
    creationContext = creationContext,
    appServices = appServices,
    callbackDispatcher = adAdapterCallbackDispatcher
) {
    /// The proxy instance for this ad adapter

    /// Whether or not this current placement is at IBA level
    internal val ibaPlacement = creationContext.common.isIba

    /**
     * Null from the proxy means the adapter is enabled; any proxy reason is converted to the
     * adapter's own type.
     */
    override val disabled: AdAdapter.DisableReason?
        get() = proxy.disabled?.toAdapterDisableReason()

    /**
     * Network names are matched in lower case, so a name such as "BidMachine" still gets its
     * relaxed check.
     */
    init {
        // relax callback verification for specific networks
        when (adNetworkName.lowercase()) {
            "bytedance" -> {
                callbackVerification.testVerifySdkShownCallback = false
            }

            "kidoz" -> {
                callbackVerification.testVerifySdkClicked = false
            }

            "bidmachine" -> {
                callbackVerification.testVerifySdkShownCallback = false
            }

            else -> {
            }
        }

        // The proxy receives its size during construction, before loadAd can run.
        proxy.setupAdSize(creationContext.adSize)
    }

    /**
     * The callback for the proxy.
     */
    open val callback = object : AdProviderProxyCallback {

        override fun adLoaded() = invokeLoadedCallback()
        override fun adLoadFailed(error: AdRequestError) = invokeAdLoadFailed(error)
        override fun adShowFailed(error: AdShowError) = invokeAdShowFailed(error)
        override fun adClicked() = invokeAdClicked()
        override fun adShown() = invokeAdShown()
        override fun adShown(sequence: Int?) = invokeAdShown(sequence)
        // An impression is reported apart from adShown, through the shown callback.
        override fun adImpression() = invokeAdShownCallback()
        // Routed through the overridable hook, which does nothing unless a subclass overrides it.
        override fun adBidderImpression() = invokeBidderImpressionCallback()
        // Rewards are ignored for banners.
        override fun adRewarded() = Unit
        override fun adClosed() = invokeAdDismissed(true)
        // Params are stored on the current request context; with no context they are dropped and
        // Unit is returned.
        override fun saveAdditionalParams(params: Map<String, Any>) = requestContext?.let {
            it.extraParams = params
        } ?: Unit

        override fun getAdditionalParams() = requestContext?.extraParams
    }

    /**
     * Filter context. Adds information to the filter
     */
    override fun getFilterContext()
        = SampleAdapterFilterContext.Builder().apply {
            // The getter builds a fresh context on every access, so the fetch and storage counts
            // reflect the moment of filtering, while the storage cap stays fixed at 1.
            loadCount(numOfFetchCalls.get())
            networkName(adNetworkName)
            adUnit(creationContext.common.adUnit.id)
            isIbaAdapter(ibaPlacement)
            storageCount(storageCount)
            storageCap(1)
            // IBA status and the static flag are set only for static integrations; otherwise the
            // builder keeps its own values.
            if (staticIntegration) {
                adapterIbaStatus(SdkStateConfigurator.getAdapterIbaStatus(adNetworkName))
                isStaticIntegration(staticIntegration)
            }
        }.build()

    /**
     * Cleans up other instance-created components used within the Proxy
     */
    override fun cleanupAdapter() = proxy.clean()

    /**
     * Return the ad view for the proxy
     */
    override fun getAdView() = proxy.show()

    /**
     * If necessary, propagate the IBA status of the adapter at load time...
     */
    override fun loadAd(activity: Activity) {
        // The base load runs first, then IBA is recorded for static integration, and only then is
        // the coroutine launched, so loadAd returns before loading finishes.
        super.loadAd(activity)
        // set IBA in the SDK state for the case of static integration...
        if (staticIntegration) SdkStateConfigurator.setIba(adNetworkName, ibaPlacement, appServices)
        appServices.taskExecutorService.scope.launch {
            // The labelled this passes the adapter, not the coroutine scope.
            loadAdCoroutine(activity, this@ExternalBannerAdapter)
        }
    }

    /**
     * Override proxy getAdSize
     */
    override fun getBannerAdSize(activity: Activity) =
        proxy.getBannerSize(activity) ?: super.getBannerAdSize(activity)

    /// Callback for getting the maximum banner size...
    override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes =
        proxy.getBannerMaxSize(activity)

    /**
     * Call this to notify the network has finished loading
     */
    open fun invokeLoadedCallback() = invokeAdLoaded()

    /**
     * Hook for bidder impressions; does nothing by default.
     */
    open fun invokeBidderImpressionCallback() {}
}
