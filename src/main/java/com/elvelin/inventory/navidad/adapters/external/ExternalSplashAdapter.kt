/*
 * Adapts an outside network's app-open proxy to the SDK's splash adapter. Loads take the shared
 * path of the external adapters: a static integration first records the network's IBA status, then
 * loadAdCoroutine initializes the network and loads on the main thread. The proxy's events arrive
 * through an ExternalProxyCallback.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.splash.SplashBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.toAdapterDisableReason
import kotlinx.coroutines.launch

/** External splash adapter: the outside network's proxy loads and shows the app-open ad. */
internal class ExternalSplashAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val staticIntegration: Boolean,
    private val proxy: SplashAdProviderProxy
) : SplashBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    private val ibaPlacement = creationContext.common.isIba

    /**
     * Null unless the proxy reports itself disabled.
     */
    override val disabled: AdAdapter.DisableReason?
        get() = proxy.disabled?.toAdapterDisableReason()

    /**
     * Loads go straight to invokeAdLoaded; bidder impressions and rewards are dropped, since the
     * splash adapter has no hooks for them.
     */
    private val callback = ExternalProxyCallback(this, { invokeAdLoaded() }, {}, {})

    override fun getFilterContext(): AdapterFilterContext =
        externalFilterContext(adNetworkName, creationContext.common.adUnit.id, ibaPlacement, storageCount, staticIntegration)

    override fun loadAd(activity: Activity) {
        if (staticIntegration) SdkStateConfigurator.setIba(adNetworkName, ibaPlacement, appServices)
        appServices.taskExecutorService.scope.launch {
            loadAdCoroutine(activity, proxy, adNetworkName, ibaPlacement, appServices, callback)
        }
    }

    override fun showAd(activity: Activity) = proxy.show(activity)

    override fun cleanupAdapter() = proxy.clean()
}
