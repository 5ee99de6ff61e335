package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Initializes the banner's network (once per network, see ExternalAdapterCommons), then loads. */
internal suspend fun loadAdCoroutine(activity: Activity, adapter: ExternalBannerAdapter) = loadAdCoroutine(
    activity, adapter.proxy, adapter.adNetworkName, adapter.ibaPlacement, adapter.appServices, adapter.callback
)

/**
 * The load of every external adapter: the network SDK is initialized under the legal state of this
 * placement, then the proxy loads on the main thread and reports through [callback].
 */
internal suspend fun loadAdCoroutine(
    activity: Activity,
    proxy: AdProviderProxy,
    adNetworkName: String,
    ibaPlacement: Boolean,
    appServices: AppServices,
    callback: AdProviderProxyCallback,
) {
    val legislationService = appServices.legislationService
    ExternalAdapterCommons.initializeAndExecute(
        activity,
        proxy,
        adNetworkName,
        SdkStateConfigurator.getLegislationData(adNetworkName, ibaPlacement, legislationService),
        legislationService,
        callback,
    ) {
        withContext(Dispatchers.Main) { proxy.load(activity, callback) }
    }
}

/**
 * The filter context of the external adapters (see ExternalBannerAdapter.filterContext): one
 * stored ad at most, and the network's IBA status for static integrations.
 */
internal fun externalFilterContext(
    adNetworkName: String,
    adUnitId: String?,
    ibaPlacement: Boolean,
    storageCount: Int,
    staticIntegration: Boolean,
): AdapterFilterContext = adapterFilterContext {
    providerNetworkName = adNetworkName
    this.adUnitId = adUnitId
    ibaAdapter = ibaPlacement
    this.storageCount = storageCount
    storageCap = 1
    if (staticIntegration) {
        adapterIbaStatus = SdkStateConfigurator.getAdapterIbaStatus(adNetworkName)
        this.staticIntegration = true
    }
}
