/*
 * Everything a factory needs to build one adapter: the values of its adapter config resolved
 * against the ad unit and selector (common), and its RTB payload (rtb). Banner ad units get the
 * Banner subclass, which also carries the requested banner size.
 */
package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.ValuationMethod

open class AdapterCreationContext(
    val common: Common,
    val rtb: Rtb,
) {
    class Common(
        val adUnit: AdUnits,
        val sdkId: String,
        val adProviderId: String,
        /** The network's name; adapters are matched and reported by it, so it equals [sdkId]. */
        val adNetworkName: String,
        val factoryImpl: AdAdapterFactoryImpls,
        /** The implementation id as configured, before conversion to [factoryImpl]. */
        val factoryImplId: String,
        val adAdapterType: AdAdapterType?,
        val adapterLoadTimeoutMillis: Long,
        val score: Double?,
        /** The revenue partner when the request names none: the adapter's own network. */
        val fallbackRevenuePartner: String?,
        val expectedCPM: Double?,
        val valuationMethod: ValuationMethod?,
        val adapterFilters: List<AdapterFilter>,
        val placements: Map<String, String>,
        val payload: RtbAdapterPayload,
        val isIba: Boolean,
    )

    class Rtb(
        val adapterPayload: RtbAdapterPayload,
        /** The bid server of the payload; null when the config names none. */
        val serverUrl: String?,
    )

    class Banner(
        common: Common,
        rtb: Rtb,
        val adSize: A11BannerAdSize,
        /** How long a banner of this adapter is shown before the next one is loaded. */
        val bannerReloadIntervalMillis: Long,
        /** How long a banner of this adapter is shown before it is replaced. */
        val bannerRefreshIntervalMillis: Long,
    ) : AdapterCreationContext(common, rtb)

    companion object {
        /**
         * The adapter's own load timeout and banner intervals win over the selector's; all are
         * configured in seconds.
         * A valuation method name that is not known is kept as null.
         */
        fun createFrom(
            publisherAdConfig: PublisherAdConfig,
            adAdapterConfig: NavidAdConfig.AdAdapterConfig,
            adSelectorConfig: NavidAdConfig.AdSelectorConfig,
            adapterFilters: List<AdapterFilter>,
        ): AdapterCreationContext {
            val payload = adAdapterConfig.extWithAdditionalInfo
            val common = Common(
                adUnit = publisherAdConfig.adUnit,
                sdkId = adAdapterConfig.sdkId,
                adProviderId = adAdapterConfig.adProviderId,
                adNetworkName = adAdapterConfig.sdkId,
                factoryImpl = AdAdapterFactoryImpls.convertFromBeToType(adAdapterConfig.factoryImplementation),
                factoryImplId = adAdapterConfig.factoryImplementation,
                adAdapterType = adAdapterConfig.acAdapterType,
                adapterLoadTimeoutMillis = (adAdapterConfig.acLoadTimeoutValue ?: adSelectorConfig.adapterLoadTimeout) * 1000L,
                score = adAdapterConfig.score,
                fallbackRevenuePartner = adAdapterConfig.sdkId,
                expectedCPM = adAdapterConfig.expectedCPM,
                valuationMethod = ValuationMethod.entries.firstOrNull {
                    it.name.equals(adAdapterConfig.valuationMethod, ignoreCase = true)
                },
                adapterFilters = adapterFilters,
                placements = adAdapterConfig.acPlacements,
                payload = payload,
                isIba = adAdapterConfig.acIba,
            )
            val rtb = Rtb(adapterPayload = payload, serverUrl = payload.serverUrl)
            return if (common.adUnit.type == AdTypes.BANNER) {
                Banner(
                    common,
                    rtb,
                    adSize = (publisherAdConfig as? PublisherAdConfig.Banner)?.adSize ?: A11BannerAdSize.Standard,
                    bannerReloadIntervalMillis = (adAdapterConfig.acBannerReloadTimeout ?: adSelectorConfig.bannerReloadInterval) * 1000L,
                    bannerRefreshIntervalMillis = (adAdapterConfig.acBannerRefreshTimeout ?: adSelectorConfig.bannerRefreshInterval) * 1000L,
                )
            } else {
                AdapterCreationContext(common, rtb)
            }
        }
    }
}
