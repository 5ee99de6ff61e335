package com.elvelin.inventory.navidad.ads.banners

import android.view.View
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface BannerAdAdapter : AdAdapter {
    /** How long the banner is shown before the next one may be loaded (its result turns ENDING). */
    val endingTimeIntervalMillis: Long

    /** How long the banner is shown before it is replaced (its result turns COMPLETED). */
    val completedTimeIntervalMillis: Long

    fun getAdView(): View?

    /** Hands the show callback to the adapter, then its ad view. Runs on the main thread. */
    fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View?
}
