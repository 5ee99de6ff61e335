/*
 * Adapts an outside network's MREC proxy to the SDK's MREC adapter. Loads go through the shared
 * loadAdCoroutine, the proxy's events are relayed by ExternalMrecAdapterCallback, and the display
 * controller takes the ready view from adView.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.mrec.MrecBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.toAdapterDisableReason
import kotlinx.coroutines.launch

/** External MREC adapter: the outside network's proxy loads the MREC and gives its view. */
class ExternalMrecAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val staticIntegration: Boolean,
    internal val proxy: MrecAdProviderProxy
) : MrecBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    internal val ibaPlacement = creationContext.common.isIba

    /**
     * A proxy that reports itself disabled turns this adapter off too, with its reason converted.
     */
    override val disabled: AdAdapter.DisableReason?
        get() = proxy.disabled?.toAdapterDisableReason()

    private val callback = ExternalMrecAdapterCallback(this)

    /** The loaded MREC's view; only asked for after the load succeeded. */
    override val adView: View
        get() = checkNotNull(proxy.show()) { "$adNetworkName MREC proxy has no loaded view" }

    /**
     * Same filter context as the other external adapters: at most one stored ad and, for static
     * integrations, the IBA status from the last setIba.
     */
    override fun getFilterContext(): AdapterFilterContext =
        externalFilterContext(adNetworkName, creationContext.common.adUnit.id, ibaPlacement, storageCount, staticIntegration)

    override fun loadAd(activity: Activity) {
        // Recorded synchronously, before the coroutine starts, so the filters read this load's
        // status.
        if (staticIntegration) SdkStateConfigurator.setIba(adNetworkName, ibaPlacement, appServices)
        appServices.taskExecutorService.scope.launch {
            // The launch returns at once; the outcome reaches this adapter only through callback.
            loadAdCoroutine(activity, proxy, adNetworkName, ibaPlacement, appServices, callback)
        }
    }

    /** The display controller closed the MREC (and reports the dismissal itself). */
    override fun closeAd() = cleanup()

    override fun cleanupAdapter() = proxy.clean()
}
