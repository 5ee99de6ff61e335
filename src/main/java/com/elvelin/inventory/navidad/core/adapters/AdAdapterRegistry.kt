/*
 * Declares how ad adapters are produced from an ad unit's config. Two getAdAdapters overloads
 * return built adapters, one for a whole ad unit with its selectors and one for a single block
 * item under a given selector config. A third method hands back factories for the yield optimizer.
 */
package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/** Turns ad unit configuration into adapters (see AdAdapterRegistryImpl). */
interface AdAdapterRegistry {
    fun getAdAdapters(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adSelectors: AdSelectors,
        taskExecutorService: TaskExecutorService
    ): List<AdAdapter>

    fun getAdAdapters(
        blockItemConfig: NavidAdConfig.BlockItemConfig,
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdAdapter>

    /**
     * Unlike the overloads above, this returns factories keyed by string rather than adapters.
     * Each factory's result is nullable, so a caller must handle a factory that yields no adapter.
     */
    fun getAdAdapterFactoriesForYo(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adCallConfigs: List<AdCallConfig>
    ): Map<String, () -> AdAdapter?>
}
