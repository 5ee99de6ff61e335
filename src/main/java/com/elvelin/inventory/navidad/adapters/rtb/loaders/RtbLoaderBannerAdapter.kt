/*
 * Runs an RTB load for a banner slot and reports the result through the base adapter's load
 * callbacks. loadAd builds an RtbParameterProvider from the app services and requestContext, and
 * passes it to RtbProxy.preLoad inside a task on taskExecutorService. It then stores the returned
 * RtbContext as winningContext and its price as score, and posts the success or failure callback
 * with executeTaskOnMainThread. Both fields are therefore set before either callback runs.
 * cleanupAdapter releases the proxy and the renderer adapter.
 */
package com.elvelin.inventory.navidad.adapters.rtb.loaders

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbProxy
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.logging.logger

class RtbLoaderBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbAdAdapter {

    /**
     * Taken from the creation context once; rtbBidderPayloadMap reads bidders from this same
     * payload on every access.
     */
    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    /**
     * Null until the first preLoad returns, and kept even when the returned context carries an
     * error.
     */
    override var winningContext: RtbContext? = null

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = adapterPayload.bidders

    val floorPrice: Double?
        get() = requestContext?.blockFloorPrice

    /**
     * Filters for this adapter match on the configured ad network name and the ad unit id.
     */
    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }

    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Cleans up the proxy first, then the renderer adapter. Clearing the field afterwards makes a
     * repeat call skip the renderer's cleanUp.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")

        // Reads the floor price once on the calling thread. The impression extension and creative
        // APIs below are read from requestContext only when the task runs, so a change to
        // requestContext in between can mix old and new values.
        val floorPrice = floorPrice

        taskExecutorService.executeTask {
            val paramsProvider = RtbParameterProvider(
                appServices,
                adNetworkName,
                creationContext.common.isIba,
                requestContext?.rtbImpressionExtension,
                floorPrice,
                requestContext?.rtbCreativeApis
            )

            // The banner size comes from getBannerDipSize, which needs no activity. The same
            // activity is still passed through to preLoad.
            val localWinningContext = rtbProxy.preLoad(
                activity,
                AdTypes.BANNER,
                adNetworkName, adapterPayload,
                CreativeSizesUtils.getBannerDipSize(),
                adProviderId,
                creationContext.common.factoryImpl,
                paramsProvider,
                requestContext
            )

            winningContext = localWinningContext

            // Copied even when preLoad reports an error, so a failed load still overwrites score.
            score = localWinningContext.price

            taskExecutorService.executeTaskOnMainThread {
                if (localWinningContext.error == null) {
                    logger().debug("Loaded ad for $adProviderId and network: $adNetworkName")
                    invokeAdLoaded()
                } else {
                    logger().debug("Load failed for $adProviderId and network: $adNetworkName")
                    // When the error has no load error kind, it falls back to NO_FILL. Message,
                    // code and domain pass through unchanged and may be null.
                    invokeAdLoadFailed(
                        AdRequestError(
                            localWinningContext.error?.adAdapterLoadError ?: AdAdapterLoadErrors.NO_FILL,
                            localWinningContext.error?.errorMessage,
                            localWinningContext.error?.errorCode,
                            localWinningContext.error?.errorDomain,
                        )
                    )
                }
            }
        }

        logger().debug("loadAd() - Exit")
    }

    override fun getAdView(): View? {
        logger().debug("getAdView()")
        return null
    }
}
