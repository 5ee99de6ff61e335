package com.elvelin.inventory.navidad.ads.banners

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdSelectorController
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnitResult
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates

/**
 * Moves a shown banner through its states by the time it has been shown, and starts loading the
 * next banner when the current one reaches its ending time or when there is none to show.
 */
class BannerAdUnitResultProcessor(
    private val selectorController: BannerAdSelectorController,
) : AdUnitResultProcessor {
    /** The result shown last; it expires, and its adapter is cleaned up, when another banner is shown. */
    private var displayedResult: BannerAdUnitResult? = null

    override fun onUpdateAdUnitResult(adUnit: AdUnits, result: AdUnitResult?) {
        if (result == null || result.state == AdUnitResultStates.ENDING) {
            selectorController.loadNextBanner()
        }
    }

    /**
     * DISPLAYED until the ending time, ENDING until the completed time, COMPLETED after. With
     * 30000 ms ending and 60000 ms completed times, 45000 ms shown gives ENDING.
     */
    fun updateShownTimeInterval(adUnit: AdUnits, result: BannerAdUnitResult, elapsedMillis: Long) {
        if (elapsedMillis == 0L && displayedResult !== result) {
            displayedResult?.let {
                it.state = AdUnitResultStates.EXPIRED
                it.adAdapter.cleanup()
            }
            displayedResult = result
        }
        val state = when {
            elapsedMillis >= result.completedTimeIntervalMillis -> AdUnitResultStates.COMPLETED
            elapsedMillis >= result.endingTimeIntervalMillis -> AdUnitResultStates.ENDING
            else -> AdUnitResultStates.DISPLAYED
        }
        if (state != result.state) {
            result.state = state
            onUpdateAdUnitResult(adUnit, result)
        }
    }
}
