package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base adapter class for all ad adapters that implement the [BannerAdAdapter] interface. The
 * banner's show times come from its creation context.
 */
abstract class BannerBaseAdAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    callbackDispatcher: AdAdapterCallbackDispatcher,
) : BaseAdAdapter(creationContext, appServices, callbackDispatcher), BannerAdAdapter {

    /** Loads started by this adapter; filters cap the loads of a network by it. */
    val numOfFetchCalls = AtomicInteger(0)

    override val endingTimeIntervalMillis: Long = creationContext.bannerReloadIntervalMillis

    override val completedTimeIntervalMillis: Long = creationContext.bannerRefreshIntervalMillis

    /** Counts the load; networks load their banner in their override after calling this. */
    override fun loadAd(activity: Activity) {
        numOfFetchCalls.incrementAndGet()
    }

    override fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View? {
        taskExecutorService.ensureMainThread()
        setAdAdapterShowCallback(adAdapterShowCallback)
        return getAdView()
    }

    open fun getBannerAdSize(activity: Activity): BannerAdSizes = BannerAdSizes.NORMAL

    open fun getBannerMaxAdSize(activity: Activity): BannerAdSizes = getBannerAdSize(activity)
}
