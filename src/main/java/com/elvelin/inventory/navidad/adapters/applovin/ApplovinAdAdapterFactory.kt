/*
 * Picks the Applovin adapter that matches an ad unit's type: banner, interstitial, or for rewarded
 * units either the rewarded-interstitial or the plain rewarded adapter. For rewarded units the
 * choice depends on the configured adapter type. Each created adapter gets a dispatcher built for
 * that call plus ApplovinIbaConfigurator, which applies privacy settings before loading. Any other
 * ad type yields null.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType

/**
 * Applovin factory
 *
 */
class ApplovinAdAdapterFactory(
    private val appServices: AppServices
) : BaseAdAdapterFactory() {

    override val adNetworkId: String = "applovin"

    /**
     * Only the DEFAULT implementation is declared for this network.
     */
    override val factoryImplementations: Set<AdAdapterFactoryImpls> = setOf(AdAdapterFactoryImpls.DEFAULT)

    override fun createAdapter(
        creationContext: AdapterCreationContext
    ): AdAdapter? {
        // A new dispatcher is built on every call, so no two adapters made here share one.
        val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher = BaseAdAdapterCallbackDispatcher(
            appServices
        )
        // Ad types other than banner, interstitial and rewarded fall through to null, meaning this
        // factory makes no adapter for them.
        return when (creationContext.common.adUnit.type) {
            AdTypes.BANNER -> {
                // The cast expects banner units to arrive with a Banner creation context. Any
                // other context type for a banner unit throws ClassCastException here.
                return ApplovinBannerAdapter(creationContext as AdapterCreationContext.Banner,
                    appServices,
                    adAdapterCallbackDispatcher,
                    ApplovinIbaConfigurator
                )
            }
            AdTypes.INTERSTITIAL -> {
                return ApplovinInterstitialAdapter(
                    creationContext,
                    appServices,
                    adAdapterCallbackDispatcher,
                    ApplovinIbaConfigurator
                )
            }
            AdTypes.REWARDED -> {
                // Rewarded units split on the configured adapter type. REWARDED_INTERSTITIAL gets
                // the rewarded-interstitial adapter, and every other value gets the plain rewarded
                // one.
                return if (creationContext.common.adAdapterType == AdAdapterType.REWARDED_INTERSTITIAL) {
                    ApplovinRewardedInterstitialAdapter(
                        creationContext,
                        appServices,
                        adAdapterCallbackDispatcher,
                        ApplovinIbaConfigurator
                    )
                } else {
                    ApplovinRewardedAdapter(creationContext,
                        appServices,
                        adAdapterCallbackDispatcher,
                        ApplovinIbaConfigurator
                    )
                }
            }
            else -> null
        }
    }

}
