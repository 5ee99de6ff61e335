/*
 * Shared base for native ad adapters. showNativeAd requires the main thread, registers the show
 * callback and only then delegates to the subclass's showAd with the placeholder views. Readiness
 * comes from the callback dispatcher's loaded state. The filter context carries the network name
 * and ad unit id from the creation context. At construction the SDK-dismissed verification flag is
 * turned off.
 */
package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity

import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext

/**
 * Base implementation of the NativeAdAdapter interface.
 */
internal abstract class NativeBaseAdAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), NativeAdAdapter {

    init {
        // Every native adapter starts with this flag false; the rewarded base sets the same flag
        // to true when an ad completes.
        callbackVerification.testVerifySdkDismissed = false
    }

    override fun showNativeAd(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback?,
        nativeAdPlaceholderViews: NativeAdPlaceholderViews
    ) {
        // This check runs before the callback is registered or any show work begins.
        taskExecutorService.ensureMainThread()
        // Registered before showAd, so events the subclass raises while showing already reach this
        // callback.
        setAdAdapterShowCallback(adAdapterShowCallback)
        showAd(activity, adAdapterShowCallback, nativeAdPlaceholderViews)
    }

    /**
     * True only once the dispatcher reports the ad as loaded.
     */
    override fun isAdReady(): Boolean = adAdapterCallbackDispatcher.isAdLoaded()

    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
        providerNetworkName = creationContext.common.adNetworkName
        adUnitId = creationContext.common.adUnit.id
    }

    protected abstract fun showAd(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback?,
        nativeAdPlaceholderViews: NativeAdPlaceholderViews
    )
}
