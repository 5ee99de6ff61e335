package com.elvelin.inventory.navidad.ads.banners.core

import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.core.storage.AdUnitResult

/** A stored banner, with the show times of its adapter. */
class BannerAdUnitResult(
    override val adAdapter: BannerAdAdapter,
) : AdUnitResult(adAdapter) {
    val endingTimeIntervalMillis: Long
        get() = adAdapter.endingTimeIntervalMillis

    val completedTimeIntervalMillis: Long
        get() = adAdapter.completedTimeIntervalMillis
}
