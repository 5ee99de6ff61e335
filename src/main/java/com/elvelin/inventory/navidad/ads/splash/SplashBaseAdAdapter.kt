/*
 * Base for splash ad adapters. show checks that it is on the main thread, keeps the callback it
 * was given, then hands the actual display to the subclass's showAd. getFilterContext describes
 * the adapter to filters by its network name and ad unit id.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext

abstract class SplashBaseAdAdapter constructor(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), SplashAdAdapter {
    override fun show(
        activity: Activity,
        adAdapterShowCallback: AdAdapterShowCallback
    ) {
        taskExecutorService.ensureMainThread()
        setAdAdapterShowCallback(adAdapterShowCallback)

        showAd(activity)
    }

    override fun getFilterContext(): AdapterFilterContext {
        return adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }
    }

    /**
     * Subclasses put the network-specific display here; it runs after the show callback has been
     * set, so the subclass can report events through it.
     */
    protected abstract fun showAd(activity: Activity)

}
