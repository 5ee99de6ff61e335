/*
 * Builds, from an ad unit's selector configs, the selectors of one selection with their stop
 * conditions, processors and mediation blocks.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.StopConditions
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.blocks.BaseMediationBlock
import com.elvelin.inventory.navidad.core.selection.blocks.HBBiddingMediationBlock
import com.elvelin.inventory.navidad.core.selection.blocks.MediationBlock
import com.elvelin.inventory.navidad.core.selection.blocks.MediationBlockType
import com.elvelin.inventory.navidad.core.selection.conditions.AdLoadedStopCondition
import com.elvelin.inventory.navidad.core.selection.conditions.AppInBackgroundStopCondition
import com.elvelin.inventory.navidad.core.selection.conditions.IterationStopCondition
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.DefaultAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.HbLoaderAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.HbRendererAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.TailMediationSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/**
 * Turns one ad unit's config into the parts of a selection: its selectors, the stop conditions of
 * each selector config, and one processor per adapter.
 */
interface AdSelectorRegistry {
    fun getAdSelectors(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdSelector>

    fun getStopConditions(adSelectorConfig: NavidAdConfig.AdSelectorConfig): List<StopCondition>

    fun getSelectorProcessors(
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnits,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ): List<AdSelectorProcessor>
}

/**
 * The registry of one ad unit. Loaded ads go to [adStorageController]; header-bidding loader bids
 * go to [hbLoaderAdStorage] (and [preHbLoaderAdStorage]), where renderers and tail mediation find them.
 */
class AdSelectorRegistryImpl(
    private val adAdapterRegistry: AdAdapterRegistry,
    private val adStorageController: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    private val preHbLoaderAdStorage: AdStorageController?,
    private val notificationHandler: RtbNotificationHandler,
    private val appLifecycleProvider: AppLifecycleProvider,
) : AdSelectorRegistry {

    /** One selector per configured selector the SDK knows, in config order. */
    override fun getAdSelectors(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdSelector> = config.adSelectorConfigs.mapNotNull { (systemName, selectorConfig) ->
        when (AdSelectors.fromSystemName(systemName)) {
            // The hybrid selector gets no blocks, because its processors come as a separate list.
            // Each call builds a new RtbSelectorUtil.
            AdSelectors.HYBRID_MEDIATION_01 -> BaseHybridMediation01AdSelector(
                hbLoaderAdStorage, preHbLoaderAdStorage, taskExecutorService,
                selectorConfig.selectorTimeout, RtbSelectorUtil(), notificationHandler
            )
            // The block selector keeps its processors inside its blocks, so they are built here
            // from the same selector config.
            AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01 -> BlockMediation01AdSelector(
                hbLoaderAdStorage, preHbLoaderAdStorage, notificationHandler,
                getBlocks(config, selectorConfig, publisherAdConfig, taskExecutorService),
                taskExecutorService, selectorConfig.selectorTimeout
            )
            // Unknown names are logged at debug level and dropped by mapNotNull. A config whose
            // names are all unknown gives an empty list.
            null -> null.also { logger().debug("Unknown ad selector $systemName") }
        }
    }

    /**
     * A config entry may use either the constant's name or its id. The first constant in entry
     * order that matches wins.
     */
    override fun getStopConditions(adSelectorConfig: NavidAdConfig.AdSelectorConfig): List<StopCondition> =
        adSelectorConfig.adStopConditions.mapNotNull { configName ->
            val name = StopConditions.entries.firstOrNull { it.name == configName || it.id == configName }
            when (name) {
                StopConditions.AD_LOADED -> AdLoadedStopCondition(name)
                // With MAX_ITERATIONS at 1, the selector stops after one pass that has no fill.
                StopConditions.MAX_ITERATIONS -> IterationStopCondition(name, MAX_ITERATIONS)
                // The lambda reads isStarted each time the condition is checked, so it follows the
                // lifecycle as it is then, not as it was at build time.
                StopConditions.APP_IN_BACKGROUND -> AppInBackgroundStopCondition(name) { appLifecycleProvider.isStarted }
                // Unknown stop condition names are logged and skipped, like unknown selectors.
                null -> null.also { logger().debug("Unknown stop condition $configName") }
            }
        }

    /** One processor per adapter, of the kind its factory implementation asks for. */
    override fun getSelectorProcessors(
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnits,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ): List<AdSelectorProcessor> = adAdapters.map { adAdapter ->
        when (adAdapter.creationContext.common.factoryImpl) {
            // Only the HB loader receives preHbLoaderAdStorage. It is the only kind given both the
            // loader storage and the pre-loader storage as well as the main one.
            AdAdapterFactoryImpls.HB -> HbLoaderAdSelectorProcessor(
                adAdapter, adUnit, adStorageController, hbLoaderAdStorage, preHbLoaderAdStorage, taskExecutorService
            )
            // Renderers get the loader storage, where the HB loader bids are kept, next to the
            // main storage that receives loaded ads.
            AdAdapterFactoryImpls.HB_RENDERER -> HbRendererAdSelectorProcessor(
                adAdapter, adUnit, adStorageController, hbLoaderAdStorage, taskExecutorService
            )
            // Tail mediation also reads the loader storage, so it has access to the bids the HB
            // loaders stored.
            AdAdapterFactoryImpls.TM -> TailMediationSelectorProcessor(
                adAdapter, adUnit, adStorageController, hbLoaderAdStorage, taskExecutorService
            )
            // A default processor uses only the main storage. The when has no else branch, so a
            // new factory implementation will not compile until it is handled here.
            AdAdapterFactoryImpls.DEFAULT -> DefaultAdSelectorProcessor(
                adAdapter, adUnit, adStorageController, taskExecutorService
            )
        }
    }

    private companion object {
        /** Passes over all processors (or blocks) before MAX_ITERATIONS stops a selector without fill. */
        const val MAX_ITERATIONS = 1
    }

    /**
     * Builds one block per active block config, in config order, and uses the list position as the
     * block index. A missing block config or active list gives no blocks. Each block gets its
     * adapters from the adapter registry and processors built by getSelectorProcessors for the
     * publisher's ad unit.
     */
    private fun getBlocks(
        config: NavidAdConfig.AdUnitConfig,
        selectorConfig: NavidAdConfig.AdSelectorConfig,
        publisherAdConfig: PublisherAdConfig,
        taskExecutorService: TaskExecutorService
    ): List<MediationBlock> = selectorConfig.blockConfig?.activeBlockConfig.orEmpty().mapIndexed { index, blockItem ->
        val adapters = adAdapterRegistry.getAdAdapters(blockItem, config, publisherAdConfig, selectorConfig, taskExecutorService)
        val processors = getSelectorProcessors(selectorConfig, publisherAdConfig.adUnit, adapters, taskExecutorService)
        val type = MediationBlockType.fromId(blockItem.blockId)
        // Always the block selector, because getBlocks is only called from that selector's branch.
        val selector = AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01
        when (type) {
            // Both block types get the same arguments. Only the class differs: bidding blocks are
            // HBBiddingMediationBlock, waterfall blocks the base block.
            MediationBlockType.HB_BIDDING -> HBBiddingMediationBlock(type, blockItem, index, selector, adapters, processors)
            MediationBlockType.WATERFALL -> BaseMediationBlock(type, blockItem, index, selector, adapters, processors)
        }
    }
}
