/*
 * Holds an ad inventory configuration read by Moshi from JSON with short keys, and converts it to
 * the legacy NavidAdConfig shape. Ad units are filtered once per instance to those whose type
 * AdTypes can resolve. Every lookup, the legacy mapping and the test SDK filter read that filtered
 * list. The legacy mapping turns Duration fields into whole seconds and fills absent values with
 * fixed defaults. applyTestSdkFilter returns a changed copy and leaves the receiver as it is.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import timber.log.Timber

@JsonClass(generateAdapter = true)
data class InventoryConfig(
    @Json(name = "nAV") var navidadVersion: String? = null,
    @Json(name = "aAV") var appVersion: String? = null,

    @Json(name = "nFCRE") val nonFatalCrashReportingEnabled: Boolean? = false,
    @Json(name = "tC") val telemetryConfig: TelemetryConfig? = null,

    // refreshIntervalSeconds
    @Json(name = "rFIS") val configRefreshInterval: Duration? = 3600.seconds,

    // retryIntervalSeconds
    @Json(name = "rTIS") val configRetryInterval: Duration? = 60.seconds,

    @Json(name = "v") val variant: String? = null,

    @Deprecated("serializedConfigAdUnits is deprecated", ReplaceWith("configAdUnits"))
    @Json(name = "aUs")
    @SkipInvalidElements
    val serializedConfigAdUnits: List<AdUnit> = emptyList(),

    val lastFetchedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Computed lazily on first access and then cached, so each dropped unit is logged only once
     * per instance; a copy is a new instance and filters again.
     */
    private val validConfigAdUnits: List<AdUnit> by lazy {
        serializedConfigAdUnits.filter { unit ->
            val knownType = AdTypes.resolveFrom(unit.type) != null
            // A unit whose type string AdTypes cannot resolve is logged under the "conf" client
            // tag and excluded from every read below.
            if (!knownType) {
                Timber.client("conf").w(
                    "[InventoryConfig] Dropping ad unit '${unit.displayName}': unknown type '${unit.type}'"
                )
            }
            knownType
        }
    }

    val configAdUnits: List<AdUnit>
        get() = validConfigAdUnits

    val legacyConfig: NavidAdConfig
        get() = mapToLegacyConfig()

    /**
     * The first unit with a matching AdUnits wins, so any later duplicate of the same type is
     * ignored; the result is null when no unit matches.
     */
    fun adUnitConfigBy(type: AdUnits): AdUnit? {
        return configAdUnits.firstOrNull { it.adUnit == type }
    }

    fun adSelectorConfigBy(type: AdUnits): AdSelectorConfig? {
        // Returns the first selector in the map's iteration order, and null when the unit is
        // missing or its selector map is empty.
        return adUnitConfigBy(type)?.adSelectorConfigs?.values?.firstOrNull()
    }

    /**
     * Uses the same first-match search as adUnitConfigBy; it returns an empty list for a unit with
     * no selectors, and null for a missing unit.
     */
    fun adSelectorsConfigBy(type: AdUnits): List<AdSelectorConfig>? {
        return configAdUnits.firstOrNull { it.adUnit == type }?.adSelectorConfigs?.values?.toList()
    }

    /**
     * Maps this config to the legacy NavidAdConfig.
     */
    private fun mapToLegacyConfig(): NavidAdConfig {
        // inWholeSeconds truncates, so 90.7 seconds becomes 90; a null Duration falls back to 3600
        // or 60 seconds.
        val refreshIntervalSeconds = configRefreshInterval?.inWholeSeconds ?: 3600
        val retryIntervalSeconds = configRetryInterval?.inWholeSeconds ?: 60

        val adUnitsConfigs = configAdUnits.map { adUnitConfig ->
            val adUnitType = adUnitConfig.adUnit.type
            // Missing strategy values default to a retry load interval of 5, a show time of 3 and
            // a load counter limit of 3; the Long seconds are narrowed with toInt.
            val displayStrategy = NavidAdConfig.DisplayStrategyConfig(
                id = adUnitConfig.displayStrategy.id,
                retryLoadInterval = adUnitConfig.displayStrategy.retryLoadInterval?.inWholeSeconds?.toInt() ?: 5,
                adapterShowTime = adUnitConfig.displayStrategy.adapterShowTime?.inWholeSeconds?.toInt() ?: 3,
                loadCounterLimit = adUnitConfig.displayStrategy.loadCounterLimit ?: 3,
            )

            // mapValues keeps each selector's map key, and that key also becomes the legacy
            // selectorId.
            val adSelectors = adUnitConfig.adSelectorConfigs.mapValues { (selectorId, adSelector) ->

                val bannerRefresh = adSelector.bannerRefreshInterval?.inWholeSeconds?.toInt() ?: 1000000
                // When a banner interval is absent, it is set to 1000000 seconds; absent selector
                // and adapter timeouts become 300 and 10 seconds.
                val bannerReload = adSelector.bannerReloadInterval?.inWholeSeconds?.toInt() ?: 1000000
                val selectorTimeout = adSelector.selectorTimeout?.inWholeSeconds?.toInt() ?: 300
                val adapterTimeout = adSelector.adapterLoadTimeout?.inWholeSeconds?.toInt() ?: 10

                // Stop conditions are passed on as their name strings.
                val stopConditions = adSelector.adStopCondition.map { it.name }

                // The result is null when there is no block configuration or no active block list;
                // each block's adapters go through the same conversion as the selector's adapters.
                val blockConfiguration = adSelector.blockConfiguration?.activeBlockConfig?.let { blockConfigurations ->
                    NavidAdConfig.BlockConfig(
                        activeBlockConfig = blockConfigurations.map { blockConfig ->
                            NavidAdConfig.BlockItemConfig(
                                mediationBlockId = blockConfig.mediationBlockId,
                                blockId = blockConfig.blockImplementationId,
                                adjustmentFactor = blockConfig.adjustmentFactor,
                                activeAdAdapterConfig = parseNewAdapterListToOld(blockConfig.activeAdAdapterConfig),
                            )
                        }
                    )
                }

                val activeAdAdapterConfig = parseNewAdapterListToOld(adSelector.activeAdAdapterConfig)

                NavidAdConfig.AdSelectorConfig(
                    selectorId = selectorId,
                    selectorTimeout = selectorTimeout,
                    adapterLoadTimeout = adapterTimeout,
                    bannerReloadInterval = bannerReload,
                    bannerRefreshInterval = bannerRefresh,
                    activeAdAdapterConfig = activeAdAdapterConfig,
                    adStopConditions = stopConditions,
                    blockConfig = blockConfiguration,
                )
            }

            // An absent unit retry interval becomes 120 seconds, and an absent loadOnFirstSession
            // becomes false.
            NavidAdConfig.AdUnitConfig(
                name = adUnitConfig.displayName,
                adUnit = adUnitType,
                displayStrategy = displayStrategy,
                adSelectors = adSelectors,
                retryLoadInterval = adUnitConfig.retryLoadInterval?.inWholeSeconds?.toInt() ?: 120,
                loadOnFirstSession = adUnitConfig.loadOnFirstSession ?: false,
            )
        }

        return NavidAdConfig(
            adUnitsConfigs = adUnitsConfigs,
            refreshIntervalSeconds = refreshIntervalSeconds,
            retryIntervalSeconds = retryIntervalSeconds,
        )
    }

    /**
     * Maps a list of AdAdapterConfig to the legacy NavidAdConfig.AdAdapterConfig.
     */
    private fun parseNewAdapterListToOld(newList: List<AdAdapterConfig>): List<NavidAdConfig.AdAdapterConfig> {
        // The four adapter timeouts stay null when they are absent. Missing placements and age
        // settings become empty maps and a missing score becomes 0.0; all other fields are copied
        // through.
        return newList.map { oldConfig ->
            NavidAdConfig.AdAdapterConfig(
                acSdkId = oldConfig.acSDKId,
                acAdProviderId = oldConfig.acAdProviderId,
                acFactoryImplementation = oldConfig.acFactoryImplementation,
                creativeContentType = oldConfig.creativeContentType,
                acIba = oldConfig.acIba,

                acLoadTimeoutValue = oldConfig.adapterLoadTimeout?.inWholeSeconds?.toInt(),
                acShowTimeoutValue = oldConfig.adapterShowTimeout?.inWholeSeconds?.toInt(),
                acBannerReloadTimeout = oldConfig.acBannerReloadTimeout?.inWholeSeconds?.toInt(),
                acBannerRefreshTimeout = oldConfig.acBannerRefreshTimeout?.inWholeSeconds?.toInt(),

                acFilterList = oldConfig.acFilterList,

                acPlacements = oldConfig.acPlacements ?: emptyMap(),
                extWithAdditionalInfo = oldConfig.extWithAdditionalInfo,

                score = oldConfig.score ?: 0.0,
                expectedCPM = oldConfig.expectedCPM,
                valuationMethod = oldConfig.valuationMethod,

                tailMediationAdjustmentFactor = oldConfig.tailMediationAdjustmentFactor,
                adjustmentFactor = oldConfig.adjustmentFactor,

                acPriceTarget = oldConfig.acPriceTarget,
                dataSharingAllowed = oldConfig.dataSharingAllowed,

                acAdapterType = oldConfig.acAdapterType,
                customAgeSettings = oldConfig.customAgeSettings ?: emptyMap(),
            )
        }
    }

    /**
     * Rebuilds every unit, selector and adapter through data class copies and returns a new
     * config. Only the filter lists differ.
     */
    fun applyTestSdkFilter(value: Boolean): InventoryConfig {
        val updatedAdUnits = configAdUnits.map { adUnit ->
            val updatedSelectorsPairs = adUnit.adSelectorConfigs.map { (key, selector) ->
                val updatedAdapters = selector.adAdapterConfig.map { adapter ->
                    adapter.copy(
                        acFilterList = if (value) {
                            (adapter.acFilterList + "TEST_SDK_FILTER").distinct()
                        } else {
                            // List minus removes only the first occurrence, so duplicates are
                            // removed first. For example, [A, T, A] with false becomes [A, T] and
                            // then [A]; with true, [A, A] becomes [A, A, T] and then [A, T].
                            adapter.acFilterList.distinct() - "TEST_SDK_FILTER"
                        }
                    )
                }
                // The entries of the selector map are rebuilt as pairs and collected with toMap,
                // so the selector keys stay the same.
                key to selector.copy(adAdapterConfig = updatedAdapters.toList())
            }.toMap()

            adUnit.copy(adSelectorConfigs = updatedSelectorsPairs)
        }
        // Only the already filtered units are written back, so units with an unknown type are
        // absent from the copy. lastFetchedAt and the other fields are carried over unchanged.
        return copy(serializedConfigAdUnits = updatedAdUnits)
    }
}
