/*
 * Serves as the base class for MREC adapters whose ad is a single View built by the subclass. The
 * display path asks for that view through getProviderAdView on the main thread, which first stores
 * the show callback so events from the shown ad reach it. The filter context is built from the
 * creation context's ad network name and ad unit id.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.view.View

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext

abstract class MrecBaseAdAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : BaseAdAdapter(
        creationContext,
        appServices,
        adAdapterCallbackDispatcher,
    ),
    MrecAdAdapter {
    /**
     * Subclasses provide the already-built view that getProviderAdView returns.
     */
    abstract val adView: View

    override fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View {
        taskExecutorService.ensureMainThread()
        // The callback is stored before the view is handed out, so events raised once the view is
        // attached can be delivered.
        setAdAdapterShowCallback(adAdapterShowCallback)
        return adView
    }

    /**
     * Filtering matches on the provider network name and the ad unit id taken from the creation
     * context.
     */
    override fun getFilterContext(): AdapterFilterContext =
        adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }
}
