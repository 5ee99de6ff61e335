/*
 * Builds the RTB ad adapter for one creation context, picking the class by the context's factory
 * implementation and then by its ad type. Each call makes a new callback dispatcher, a new
 * RtbFetcher aimed at the context's RTB server URL and a new RtbProxy, so no two adapters share
 * auction or loading state. The renderer is new per adapter as well and left out for HB loaders.
 * An implementation or ad type with no matching branch yields null instead of an adapter.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderBannerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderInterstitialAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderRewardedAdapter
import com.elvelin.inventory.navidad.adapters.rtb.renderers.RtbRendererBannerAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import javax.inject.Inject

/**
 * Factory of the RTB adapters (the registry's @AdapterFactory.Rtb). HB builds the bid-only
 * loaders, HB_RENDERER the adapters that render a bid from the request pool, DEFAULT the adapters
 * that run their own auction and render it.
 */
class RtbAdAdapterFactory @Inject constructor(
    private val appServices: AppServices
) : BaseAdAdapterFactory() {

    override val adNetworkId: String = NETWORK_ID

    override val factoryImplementations: Set<AdAdapterFactoryImpls> =
        setOf(AdAdapterFactoryImpls.DEFAULT, AdAdapterFactoryImpls.HB, AdAdapterFactoryImpls.HB_RENDERER)

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        val implementation = creationContext.common.factoryImpl
        // Any AdAdapterFactoryImpls value other than DEFAULT, HB or HB_RENDERER stops here with
        // null, so the final else of the when below only ever sees DEFAULT.
        if (!factoryImplementations.contains(implementation)) return null
        val adType = creationContext.common.adUnit.type
        val dispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // The proxy holds the loading context, so it must stay private to the one adapter built
        // here.
        val proxy = RtbProxy(RtbFetcher(creationContext.rtb.serverUrl), appServices.taskExecutorService)
        // Loaders only bid, so they get no renderer.
        val renderer = if (implementation == AdAdapterFactoryImpls.HB) null else O7InventoryRendererAdapter(adType)

        // Only the banner class differs between HB_RENDERER and DEFAULT; both build the same
        // interstitial and rewarded classes.
        return when (implementation) {
            AdAdapterFactoryImpls.HB -> when (adType) {
                // Banners need the Banner subclass of the creation context; a banner-typed context
                // of another subclass makes this cast throw ClassCastException instead of
                // returning null.
                AdTypes.BANNER -> RtbLoaderBannerAdapter(creationContext as AdapterCreationContext.Banner, appServices, dispatcher, renderer, proxy)
                // Interstitial and rewarded adapters take the creation context without a cast.
                AdTypes.INTERSTITIAL -> RtbLoaderInterstitialAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                AdTypes.REWARDED -> RtbLoaderRewardedAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                else -> null
            }
            // These adapters render a bid taken from the request pool rather than running their
            // own auction.
            AdAdapterFactoryImpls.HB_RENDERER -> when (adType) {
                AdTypes.BANNER -> RtbRendererBannerAdapter(creationContext as AdapterCreationContext.Banner, appServices, dispatcher, renderer, proxy)
                AdTypes.INTERSTITIAL -> RtbInterstitialAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                AdTypes.REWARDED -> RtbRewardedAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                else -> null
            }
            else -> when (adType) {
                AdTypes.BANNER -> RtbBannerAdapter(creationContext as AdapterCreationContext.Banner, appServices, dispatcher, renderer, proxy)
                AdTypes.INTERSTITIAL -> RtbInterstitialAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                AdTypes.REWARDED -> RtbRewardedAdapter(creationContext, appServices, dispatcher, renderer, proxy)
                else -> null
            }
        }
    }

    companion object {
        /** The sdkId ("nI") that adapter configs give the SDK's own RTB network. */
        const val NETWORK_ID = "rtb"
    }
}
