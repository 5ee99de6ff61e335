/*
 * Display strategies pick which stored ad an ad unit shows; the registry gives each ad unit the
 * strategy its config names.
 */
package com.elvelin.inventory.navidad.core.display

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayStrategy
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

enum class AdDisplayStrategies(val id: String) {
    BEST_RANK("BEST_RANK"),
}

interface AdDisplayStrategy {
    val name: AdDisplayStrategies

    /** The stored ad to show now, or null when the storage has none. */
    fun retrieveAd(): AdUnitResult?
}

/** Shows the storage's best result (see AdStorageController.retrieveAdResults). */
class BestRankAdDisplayStrategy(private val adStorageController: AdStorageController) : AdDisplayStrategy {
    override val name: AdDisplayStrategies = AdDisplayStrategies.BEST_RANK

    override fun retrieveAd(): AdUnitResult? = adStorageController.retrieveAdResult(null)
}

/**
 * Gives each ad unit the display strategy of its config, over the ad unit's storage
 * ([storageFor]). An unknown strategy id falls back to BEST_RANK. Banner units get a
 * BannerAdDisplayStrategy, which adds the banner timing of the config.
 */
class AdDisplayRegistry(private val storageFor: (AdUnits) -> AdStorageController) {
    fun getAdDisplayStrategy(
        adUnit: AdUnits,
        config: NavidAdConfig.DisplayStrategyConfig,
    ): AdDisplayStrategy? {
        val strategyId = AdDisplayStrategies.entries.firstOrNull { it.id.equals(config.id, ignoreCase = true) }
        if (strategyId == null) logger().warn("$adUnit unknown display strategy ${config.id}, using BEST_RANK")
        val strategy = BestRankAdDisplayStrategy(storageFor(adUnit))
        return if (adUnit.type == AdTypes.BANNER) BannerAdDisplayStrategy(strategy, config) else strategy
    }
}

/** Told whenever a shown result changes state, or (null) that there was nothing to show. */
fun interface AdUnitResultProcessor {
    fun onUpdateAdUnitResult(adUnit: AdUnits, result: AdUnitResult?)
}
