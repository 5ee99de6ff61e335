/*
 * Creates external-bidding adapters for banner, interstitial and rewarded slots served through the
 * HB or HB_RENDERER factory implementations. isMatchingFactory accepts only network ids in a fixed
 * set. createAdapter resolves an SDK proxy factory from adProviderService, builds the proxy, and
 * wraps it together with an RtbFetcher-backed ImpressionTracking and a new callback dispatcher
 * into the type-specific adapter. Rewarded-interstitial slots use a separate lookup among the
 * REWARDED factories. A missing factory, a null proxy or an unsupported ad type yields null
 * instead of an adapter.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.BidderAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import javax.inject.Inject

/**
 * Factory for External Bidding ad adapters: banner, interstitial and rewarded.
 */
class ExternalBiddingAdAdapterFactory @Inject constructor(
    private val appServices: AppServices
) : BaseAdAdapterFactory() {

    /**
     * No single network id is declared here; network matching is done against migratedSdks in
     * isMatchingFactory.
     */
    override val adNetworkId: Nothing? = null

    override val factoryImplementations: Set<AdAdapterFactoryImpls> =
        setOf(AdAdapterFactoryImpls.HB, AdAdapterFactoryImpls.HB_RENDERER)

    /**
     * The matching is exact and case-sensitive, so an id differing only in letter case is not
     * accepted.
     */
    private val migratedSdks by lazy {
        setOf(
            "liftoff_monetize",
            "ironsource",
            "bidmachine",
            "pangle",
            "inmobi"
        )
    }

    override fun isMatchingFactory(
        adNetworkId: String,
        implementation: AdAdapterFactoryImpls
    ): Boolean {
        // Both conditions must hold. For example, ("pangle", HB) matches, while ("pangle" with an
        // implementation outside the set) and (an id outside migratedSdks, HB) do not.
        return factoryImplementations.contains(implementation) && migratedSdks.contains(adNetworkId)
    }

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        // Only the implementation is checked here. Membership of the network id in migratedSdks is
        // not rechecked.
        if (!factoryImplementations.contains(creationContext.common.factoryImpl)) {
            return null
        }

        val adapterPayload = creationContext.rtb.adapterPayload

        // A new fetcher and tracker are built for each adapter, aimed at this slot's RTB server
        // URL. Tracking work is handed to appServices.taskExecutorService.
        val adapterFetcher = RtbFetcher(creationContext.rtb.serverUrl)
        val impressionTracking =
            ImpressionTracking(adapterFetcher, appServices.taskExecutorService)

        // A missing factory, or a factory whose create returns null, yields null for the whole
        // adapter.
        val proxy = if (creationContext.common.adAdapterType == AdAdapterType.REWARDED_INTERSTITIAL) {
            // Rewarded Interstitial factories are looked up among the REWARDED factories
            // by implementation id and the slot's sdkId.
            createRwInterstitialProxyFactory(creationContext)
        } else {
            // The Elvis return covers the case where the factory lookup found nothing; the lookup
            // helpers log an error in that case.
            createProxyFactory(creationContext.common.adUnit.type, creationContext)
        } ?: return null
        // This covers a factory that was found but whose create returned null. The adapter is
        // dropped here without any error being logged.
        if (proxy.second == null) return null

        val adapterCallbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // The static-integration flag comes from the factory (first), not from the created proxy
        // (second).
        val staticIntegration = proxy.first.isStaticIntegration

        // The proxy must implement both the type-specific proxy interface and
        // BidderAdProviderProxy; a mismatched proxy makes these casts throw. Ad types
        // other than banner, interstitial and rewarded yield no adapter.
        return when (creationContext.common.adUnit.type) {
            // Banner is the only branch that narrows creationContext, and the cast throws unless
            // it is the Banner variant. It is also the only branch that passes the RTB adapter
            // payload.
            AdTypes.BANNER -> ExternalBiddingBannerAdapter(
                creationContext = creationContext as AdapterCreationContext.Banner,
                appServices = appServices,
                adAdapterCallbackDispatcher = adapterCallbackDispatcher,
                staticIntegration = staticIntegration,
                proxy = proxy.second as BannerAdProviderProxy,
                bidderProxy = proxy.second as BidderAdProviderProxy,
                payload = adapterPayload,
                tracker = impressionTracking
            )

            // Interstitial and rewarded adapters receive the unnarrowed context and no payload.
            AdTypes.INTERSTITIAL -> ExternalBiddingInterstitialAdapter(
                creationContext = creationContext,
                appServices = appServices,
                adAdapterCallbackDispatcher = adapterCallbackDispatcher,
                staticIntegration = staticIntegration,
                proxy = proxy.second as FullpageAdProviderProxy,
                bidderProxy = proxy.second as BidderAdProviderProxy,
                tracker = impressionTracking
            )

            // A rewarded-interstitial slot ends up in whichever branch its adUnit.type selects,
            // even though its proxy came from the REWARDED lookup.
            AdTypes.REWARDED -> ExternalBiddingRewardedAdapter(
                creationContext = creationContext,
                appServices = appServices,
                adAdapterCallbackDispatcher = adapterCallbackDispatcher,
                staticIntegration = staticIntegration,
                proxy = proxy.second as FullpageAdProviderProxy,
                bidderProxy = proxy.second as BidderAdProviderProxy,
                tracker = impressionTracking
            )

            else -> null
        }
    }

    /**
     * Resolves the proxy factory for Rewarded Interstitial among the REWARDED factories, matching
     * the rewarded-interstitial implementation id and the slot's account (sdkId).
     */
    private fun createRwInterstitialProxyFactory(creationContext: AdapterCreationContext): Pair<AdProviderProxyFactory, AdProviderProxy?>? {
        // All REWARDED factories are fetched and filtered in memory. If several share the
        // implementation id and sdkId, the first in the returned order wins.
        val factory = appServices.adProviderService.retrieveExternalSdkFactories(AdTypes.REWARDED)
            .firstOrNull {
                it.implementationId == AdAdapterType.REWARDED_INTERSTITIAL.systemName
                    && it.sdkId == creationContext.common.sdkId
            }
        return if (factory != null) {
            // The create arguments are identical to those in createProxyFactory. Only the way the
            // factory is found differs.
            factory to factory.create(
                adPlacements = creationContext.common.placements,
                incomingCompoundValue = creationContext.common.payload,
                isIba = creationContext.common.isIba,
                rtbRequestUrl = creationContext.rtb.serverUrl
            )
        } else {
            logger().error("Proxy could not be created. retrieveExternalBiddingSdkFactories or proxy is null for AdType ${AdTypes.REWARDED}")
            null
        }
    }

    /**
     * Returns null only when no factory matches. Otherwise it returns the factory paired with the
     * create result, which may itself be null and is checked by the caller.
     */
    private fun createProxyFactory(adType: AdTypes, creationContext: AdapterCreationContext): Pair<AdProviderProxyFactory, AdProviderProxy?>? {
        // Look up by the slot's own account (sdkId), ad type and factory implementation (factoryImplId).
        val factory = appServices.adProviderService.retrieveExternalSdkFactories(
            creationContext.common.sdkId,
            adType,
            creationContext.common.factoryImplId
        )
        return if (factory != null) {
            factory to factory.create(
                adPlacements = creationContext.common.placements,
                incomingCompoundValue = creationContext.common.payload,
                isIba = creationContext.common.isIba,
                rtbRequestUrl = creationContext.rtb.serverUrl
            )
        } else {
            logger().error("Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType")
            null
        }
    }

}
