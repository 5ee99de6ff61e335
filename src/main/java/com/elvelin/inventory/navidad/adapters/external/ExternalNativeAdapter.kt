/*
 * Adapts an outside network's native proxy to the SDK's native adapter. Loads take the shared
 * loadAdCoroutine path, with events relayed by ExternalNativeAdapterCallback, and showing hands
 * the app's placeholder views to the proxy to fill.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.natives.NativeBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.toAdapterDisableReason
import kotlinx.coroutines.launch

/** External native adapter: the outside network's proxy loads the ad and fills the app's views. */
internal class ExternalNativeAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val staticIntegration: Boolean,
    private val proxy: NativeAdProviderProxy
) : NativeBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Read once from the config; the legal state the network is initialized with combines it with
     * the vendor's legislation.
     */
    private val ibaPlacement = creationContext.common.isIba

    override val disabled: AdAdapter.DisableReason?
        get() = proxy.disabled?.toAdapterDisableReason()

    /**
     * Built once per adapter and passed to every load, so all of the proxy's events reach this
     * adapter.
     */
    private val callback = ExternalNativeAdapterCallback(this)

    override fun getFilterContext(): AdapterFilterContext =
        externalFilterContext(adNetworkName, creationContext.common.adUnit.id, ibaPlacement, storageCount, staticIntegration)

    override fun loadAd(activity: Activity) {
        // Static integrations store the network's IBA status first, so the filter context built
        // for this load carries it.
        if (staticIntegration) SdkStateConfigurator.setIba(adNetworkName, ibaPlacement, appServices)
        appServices.taskExecutorService.scope.launch {
            loadAdCoroutine(activity, proxy, adNetworkName, ibaPlacement, appServices, callback)
        }
    }

    /**
     * adAdapterShowCallback is not passed on; show events reach this adapter only through the
     * proxy's callback.
     */
    override fun showAd(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback?,
        nativeAdPlaceholderViews: NativeAdPlaceholderViews
    ) = proxy.show(activity, nativeAdPlaceholderViews)

    /** The display controller closed the ad. */
    override fun closeAd() = cleanup()

    override fun cleanupAdapter() = proxy.clean()
}
