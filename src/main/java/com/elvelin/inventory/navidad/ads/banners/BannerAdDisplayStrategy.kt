package com.elvelin.inventory.navidad.ads.banners

import com.elvelin.inventory.navidad.core.display.AdDisplayStrategy
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.util.concurrent.TimeUnit

/**
 * A banner unit's display strategy: it picks the stored ad like [adDisplayStrategy] and adds the
 * banner's reload timing from the unit's display strategy config.
 */
class BannerAdDisplayStrategy(
    adDisplayStrategy: AdDisplayStrategy,
    displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig,
) : AdDisplayStrategy by adDisplayStrategy {
    /** The most the reload interval is multiplied by while no new banner arrives. */
    val loadCounterLimit: Long = displayStrategyConfig.loadCounterLimit.toLong()

    /** How long to wait before looking for a banner again when none could be shown (config: seconds). */
    val reloadTimeIntervalMillis: Long = TimeUnit.SECONDS.toMillis(displayStrategyConfig.retryLoadInterval.toLong())
}
