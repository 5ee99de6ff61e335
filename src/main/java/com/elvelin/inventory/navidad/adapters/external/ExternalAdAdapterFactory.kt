/*
 * Builds ad adapters backed by proxies that external SDK factories create. The adapter type
 * decides where the proxy comes from: rewarded-interstitial adapters search the rewarded factories
 * by implementation id and SDK id, and every other type asks the provider service for one factory
 * by SDK id, ad type and implementation id. The resulting factory and proxy pair supplies the
 * static-integration flag and the proxy, which is cast to the interface for the ad unit's type.
 * Each adapter gets its own new callback dispatcher. Null comes back whenever no factory is found
 * or the ad type has no branch.
 */
package com.elvelin.inventory.navidad.adapters.external

import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType

import javax.inject.Inject

/**
 * [AdTypes] to [AdAdapter]
 *
 * Creates and returns the [AdAdapter] for the ad unit's type, backed by a proxy from an external SDK factory
 */
internal class ExternalAdAdapterFactory @Inject constructor(private val appServices: AppServices) :
    BaseAdAdapterFactory() {

    /**
     * This factory declares no network id and no implementations.
     */
    override val adNetworkId: String? = null
    override val factoryImplementations: Set<AdAdapterFactoryImpls> = emptySet()

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        val adType = creationContext.common.adUnit.type
        // The ad unit's type chooses the adapter class, while adAdapterType chooses only the proxy
        // source. For example, a REWARDED unit with adapter type REWARDED_INTERSTITIAL produces an
        // ExternalRewardedAdapter whose proxy came from the rewarded-interstitial factory.
        val adAdapterType = creationContext.common.adAdapterType

        val proxyPair = when (adAdapterType) {
            AdAdapterType.REWARDED_INTERSTITIAL -> createRwInterstitialProxyFactory(creationContext)
            else -> createProxyFactory(adType, creationContext)
        }

        // When no pair or no proxy was created, the whole block is skipped and the method returns
        // null.
        proxyPair?.takeIf { it.second != null }?.let {
            val staticIntegration = it.first.isStaticIntegration
            // A new dispatcher is made for each adapter, so adapters share no callback state
            // through it.
            val callbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)

            when (adType) {
                AdTypes.BANNER -> {
                    // The casts assume the factory created a proxy of the matching interface and,
                    // for banners, a Banner creation context; any other object throws
                    // ClassCastException.
                    return ExternalBannerAdapter(
                        creationContext as AdapterCreationContext.Banner,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as BannerAdProviderProxy
                    )
                }

                AdTypes.INTERSTITIAL -> {
                    return ExternalInterstitialAdapter(
                        creationContext,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as FullpageAdProviderProxy
                    )
                }

                AdTypes.MREC -> {
                    return ExternalMrecAdapter(
                        creationContext,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as MrecAdProviderProxy
                    )
                }

                AdTypes.NATIVE -> {
                    return ExternalNativeAdapter(
                        creationContext,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as NativeAdProviderProxy
                    )
                }

                // Rewarded units get the plain ExternalRewardedAdapter here, not the bidding
                // variant.
                AdTypes.REWARDED -> {
                    return ExternalRewardedAdapter(
                        creationContext,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as FullpageAdProviderProxy
                    )
                }

                AdTypes.SPLASH -> {
                    return ExternalSplashAdapter(
                        creationContext,
                        appServices,
                        callbackDispatcher,
                        staticIntegration,
                        it.second as SplashAdProviderProxy
                    )
                }

                else -> Unit
            }
        }

        // Reached when the proxy lookup failed or when the ad type matched none of the branches
        // (the else branch).
        return null
    }

    /**
     * The first rewarded factory whose implementation id equals REWARDED_INTERSTITIAL's system
     * name and whose SDK id matches is used, so later duplicates are ignored. Because the let
     * returns from the function, the error is logged only when no factory matched.
     */
    private fun createRwInterstitialProxyFactory(creationContext: AdapterCreationContext): Pair<AdProviderProxyFactory, AdProviderProxy>? {
        appServices.adProviderService.retrieveExternalSdkFactories(
            AdTypes.REWARDED
        ).firstOrNull {
            it.implementationId == AdAdapterType.REWARDED_INTERSTITIAL.systemName && it.sdkId == creationContext.common.sdkId
        }?.let {
            return Pair(
                it,
                it.create(
                    adPlacements = creationContext.common.placements,
                    incomingCompoundValue = creationContext.common.payload,
                    isIba = creationContext.common.isIba,
                    rtbRequestUrl = creationContext.rtb.serverUrl
                )
            )
        } ?: logger().error(
            "Proxy could not be created. " +
                "retrieveExternalSdkFactories or proxy is null for AdType ${AdTypes.REWARDED}"
        )

        return null
    }

    /**
     * A single nullable factory is looked up by SDK id, ad type and implementation id. On success,
     * the function returns it paired with a proxy made from the placements, payload, IBA flag and
     * RTB server URL. Otherwise it logs an error and returns null.
     */
    private fun createProxyFactory(
        adType: AdTypes,
        creationContext: AdapterCreationContext
    ): Pair<AdProviderProxyFactory, AdProviderProxy>? {
        appServices.adProviderService.retrieveExternalSdkFactories(
            sdkId = creationContext.common.sdkId,
            adType = adType,
            implementationId = creationContext.common.factoryImplId
        )?.let {
            return Pair(
                it, it.create(
                    adPlacements = creationContext.common.placements,
                    incomingCompoundValue = creationContext.common.payload,
                    isIba = creationContext.common.isIba,
                    rtbRequestUrl = creationContext.rtb.serverUrl
                )
            )
        } ?: logger().error(
            "Proxy could not be created. " +
                "retrieveExternalSdkFactories or proxy is null for AdType ${adType}"
        )

        return null
    }

    /**
     * Returns false for every network id and implementation.
     */
    override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls): Boolean = false
}
