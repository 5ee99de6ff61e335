/*
 * The legacy shape of the inventory config that the selection and display code reads, built from
 * InventoryConfig (see InventoryConfig.mapToLegacyConfig). Intervals and timeouts are in seconds.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload

/**
 * Top-level legacy config: the ad unit configs plus the app-wide refresh and retry intervals. Both
 * intervals are Long seconds, while the per-unit and per-selector values are Int.
 */
class NavidAdConfig(
    adUnitsConfigs: List<AdUnitConfig>,
    val refreshIntervalSeconds: Long,
    val retryIntervalSeconds: Long,
) {
    /**
     * Holds the very list passed to the constructor; nothing here copies or filters it.
     */
    val adUnits: List<AdUnitConfig> = adUnitsConfigs

    /** How an ad unit shows its results; the defaults are the ones used for an unset value. */
    class DisplayStrategyConfig(
        val id: String,
        val retryLoadInterval: Int = 5,
        val adapterShowTime: Int = 3,
        val loadCounterLimit: Int = 3,
    )

    /**
     * One ad unit: its id, type, display strategy and selectors. retryLoadInterval and
     * loadOnFirstSession have no defaults, so every caller must supply them.
     */
    class AdUnitConfig(
        name: String,
        val adUnit: AdTypes,
        displayStrategy: DisplayStrategyConfig,
        adSelectors: Map<String, AdSelectorConfig>,
        val retryLoadInterval: Int,
        val loadOnFirstSession: Boolean,
    ) {
        val id: String = name
        val displayStrategyConfig: DisplayStrategyConfig = displayStrategy

        /** The selectors by their id (for example the AdSelectors' systemName). */
        val adSelectorConfigs: Map<String, AdSelectorConfig> = adSelectors
    }

    /** One selector; the defaults are the ones used for an unset value. */
    class AdSelectorConfig(
        selectorId: String,
        val selectorTimeout: Int = 300,
        val adapterLoadTimeout: Int = 10,
        val bannerReloadInterval: Int = 1000000,
        val bannerRefreshInterval: Int = 1000000,
        activeAdAdapterConfig: List<AdAdapterConfig> = emptyList(),
        val adStopConditions: List<String> = emptyList(),
        val blockConfig: BlockConfig? = null,
    ) {
        /**
         * adSelectorId is the selectorId given, and adAdapterConfigs is the activeAdAdapterConfig
         * argument unchanged; this class does no filtering of its own.
         */
        val adSelectorId: String = selectorId
        val adAdapterConfigs: List<AdAdapterConfig> = activeAdAdapterConfig
    }

    /**
     * Unlike the Moshi BlockConfiguration, this list is not nullable. A missing block list must
     * therefore become an empty list, or a null BlockConfig, before one is built.
     */
    class BlockConfig(val activeBlockConfig: List<BlockItemConfig>)

    /**
     * The ids are taken as given, and adjustmentFactor stays nullable, so an unset factor remains
     * distinct from any number.
     */
    class BlockItemConfig(
        val mediationBlockId: String,
        val blockId: String,
        val adjustmentFactor: Double?,
        activeAdAdapterConfig: List<AdAdapterConfig>,
    ) {
        val adAdapterConfigs: List<AdAdapterConfig> = activeAdAdapterConfig
    }

    /**
     * One adapter of a selector or block: the network (sdkId), provider, factory implementation
     * name and every per-adapter setting. The timeouts, expected CPM, valuation method and
     * adjustment factors may be null, while score and the flags always hold a value.
     */
    class AdAdapterConfig(
        acSdkId: String,
        acAdProviderId: String,
        acFactoryImplementation: String,
        val creativeContentType: String?,
        val acIba: Boolean,
        val acLoadTimeoutValue: Int?,
        val acShowTimeoutValue: Int?,
        val acBannerReloadTimeout: Int?,
        val acBannerRefreshTimeout: Int?,
        val acFilterList: List<String>,
        val acPlacements: Map<String, String>,
        val extWithAdditionalInfo: RtbAdapterPayload,
        val score: Double,
        val expectedCPM: Double?,
        val valuationMethod: String?,
        val tailMediationAdjustmentFactor: Double?,
        val adjustmentFactor: Double?,
        val acPriceTarget: String?,
        val dataSharingAllowed: Boolean,
        val acAdapterType: AdAdapterType?,
        val customAgeSettings: Map<String, Map<String, String>>,
    ) {
        /**
         * The secondary constructor maps a yield-optimizer call onto these fields. Null filters
         * and placements become empty, a null ext becomes a fresh RtbAdapterPayload, and the price
         * target and data sharing go both into a copy of that payload and into their own fields.
         * Score is 0.0, and the other timeouts, factors and CPM are null. For example, ext = null
         * with blockItemPriceTarget "x" gives a payload whose acPriceTarget is "x" and whose other
         * values are RtbAdapterPayload's defaults.
         */
        val sdkId: String = acSdkId
        val adProviderId: String = acAdProviderId
        val factoryImplementation: String = acFactoryImplementation

        /** The config of one yield-optimizer ad call; its price target and data sharing go into the payload. */
        @Deprecated("Built from a yield-optimizer ad call; configs of the inventory use the primary constructor.")
        constructor(
            networkId: String,
            adProviderId: String,
            factoryImplementation: String,
            filters: List<String>?,
            placement: Map<String, String>?,
            ext: RtbAdapterPayload?,
            valuationMethod: String?,
            blockItemPriceTarget: String?,
            dataSharingAllowed: Boolean,
            adapterType: AdAdapterType?,
            adapterLoadTimeout: Int?,
            creativeContentType: String?,
            iba: Boolean,
        ) : this(
            acSdkId = networkId,
            acAdProviderId = adProviderId,
            acFactoryImplementation = factoryImplementation,
            creativeContentType = creativeContentType,
            acIba = iba,
            acLoadTimeoutValue = adapterLoadTimeout,
            acShowTimeoutValue = null,
            acBannerReloadTimeout = null,
            acBannerRefreshTimeout = null,
            acFilterList = filters.orEmpty(),
            acPlacements = placement.orEmpty(),
            extWithAdditionalInfo = (ext ?: RtbAdapterPayload()).copy(
                acPriceTarget = blockItemPriceTarget,
                dataSharingAllowed = dataSharingAllowed,
            ),
            score = 0.0,
            expectedCPM = null,
            valuationMethod = valuationMethod,
            tailMediationAdjustmentFactor = null,
            adjustmentFactor = null,
            acPriceTarget = blockItemPriceTarget,
            dataSharingAllowed = dataSharingAllowed,
            acAdapterType = adapterType,
            customAgeSettings = emptyMap(),
        )
    }
}
