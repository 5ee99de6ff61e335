/*
 * Turns each ad call into one adapter load: bind must come first, then load reads the bound
 * activity and request context factory, builds the request context and posts the adapter's own
 * load to the main thread. The adapter's load callback is translated into AdLoaderCallback calls
 * tagged with the ad call id. Cleanup and timeout notices are likewise posted to the main thread,
 * so the adapter sees them in order with its load.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * Loads the cacher's ad calls through the adapters' own load (on the main thread) in the bound
 * activity, each with the request context built for its call and floor.
 */
class DefaultAdLoader(private val taskExecutorService: TaskExecutorService) : AdLoader {
    /**
     * Held weakly so the loader does not keep a finished activity alive; once it is collected,
     * every load fails until bind is called again.
     */
    private var activity: WeakReference<Activity>? = null
    private var requestContextFactory: ((AdCall, BigDecimal?) -> RequestContext)? = null

    override fun bind(activity: Activity, requestContextFactory: (AdCall, BigDecimal?) -> RequestContext) {
        this.activity = WeakReference(activity)
        this.requestContextFactory = requestContextFactory
    }

    override fun load(
        adapter: AdAdapter,
        adCall: AdCall,
        floor: BigDecimal?,
        callback: AdLoaderCallback,
        eventData: Map<String, Any?>,
        publisherFloorPrice: BigDecimal?,
    ) {
        val activity = activity?.get()
        val factory = requestContextFactory
        // Without a prior bind, or after the activity is gone, the load fails at once on the
        // caller's thread, before anything is posted to the main thread.
        if (activity == null || factory == null) {
            callback.adLoadFailed(adCall.id, AdLoaderError.Error("no activity to load in"), adapter)
            return
        }
        // Built on the calling thread before posting, so the context carries this call's floor,
        // which may be null.
        val requestContext = factory(adCall, floor)
        YoLog.d("DefaultAdLoader", "load: adCallID=${adCall.id}, floor=$floor, publisherFloor=$publisherFloorPrice, pd=$eventData")
        taskExecutorService.executeTaskOnMainThread {
            adapter.loadNewAd(object : AdAdapterLoadCallback {
                override fun adLoaded(adAdapter: AdAdapter) {
                    // The fill price is the revenue price of the adapter's request context, or
                    // null when the adapter has no request context.
                    callback.adLoaded(adCall.id, adAdapter.adInfo, adAdapter.requestContext?.revenuePrice, adAdapter)
                }

                override fun adLoadFailed(adAdapter: AdAdapter, adAdapterLoadErrors: AdAdapterLoadErrors?) {
                    // NO_FILL and TIMEOUT keep their own errors; any other value becomes Error
                    // with the enum name, and a null value gives Error with a null message.
                    val error = when (adAdapterLoadErrors) {
                        AdAdapterLoadErrors.NO_FILL -> AdLoaderError.NoFill
                        AdAdapterLoadErrors.TIMEOUT -> AdLoaderError.Timeout
                        else -> AdLoaderError.Error(adAdapterLoadErrors?.name)
                    }
                    callback.adLoadFailed(adCall.id, error, adAdapter)
                }
            }, activity, requestContext)
        }
    }

    override fun cleanup(adapter: AdAdapter) {
        taskExecutorService.executeTaskOnMainThread { adapter.cleanup() }
    }

    override fun notifyLoadTimeout(adapter: AdAdapter) {
        taskExecutorService.executeTaskOnMainThread { adapter.onAdTimeout() }
    }
}
