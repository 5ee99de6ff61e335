/*
 * Picks and builds the AppLovin mediation adapter for a creation context. createAdapter first
 * checks the context's factory implementation against the supported set. It then chooses an
 * adapter class by ad unit type, giving each new adapter its own callback dispatcher and the
 * shared ApplovinIbaConfigurator. Unsupported ad types yield null.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinIbaConfigurator
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType

class ApplovinMediationFactory(private val appServices: AppServices) : BaseAdAdapterFactory() {

    override val adNetworkId: String = "applovin"
    /**
     * Holds only TM, so any other factoryImpl makes createAdapter return null before anything is
     * built.
     */
    override val factoryImplementations: Set<AdAdapterFactoryImpls> = setOf(AdAdapterFactoryImpls.TM)

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        if (!factoryImplementations.contains(creationContext.common.factoryImpl)) return null

        // A new dispatcher is created on every call, so adapters never share one.
        val adapterCallbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        return when (creationContext.common.adUnit.type) {
            // Rewarded units split on adAdapterType: REWARDED_INTERSTITIAL gets the
            // rewarded-interstitial adapter, and every other type gets the plain rewarded one.
            AdTypes.REWARDED -> if (creationContext.common.adAdapterType == AdAdapterType.REWARDED_INTERSTITIAL) {
                ApplovinMediationRewardedInterstitialAdapter(
                    creationContext,
                    appServices,
                    adapterCallbackDispatcher,
                    ApplovinIbaConfigurator
                )
            } else {
                ApplovinMediationRewardedAdapter(
                    creationContext,
                    appServices,
                    adapterCallbackDispatcher,
                    ApplovinIbaConfigurator
                )
            }

            AdTypes.INTERSTITIAL -> ApplovinMediationInterstitialAdapter(
                creationContext,
                appServices,
                adapterCallbackDispatcher,
                ApplovinIbaConfigurator
            )

            // The unchecked cast throws ClassCastException if a banner unit arrives with a context
            // that is not AdapterCreationContext.Banner.
            AdTypes.BANNER -> ApplovinMediationBannerAdapter(
                creationContext as AdapterCreationContext.Banner,
                appServices,
                adapterCallbackDispatcher,
                ApplovinIbaConfigurator
            )

            else -> null
        }
    }
}
