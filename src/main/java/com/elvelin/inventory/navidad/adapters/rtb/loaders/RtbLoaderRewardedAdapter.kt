/*
 * Runs an RTB load for a rewarded slot and reports it through the base adapter's load callbacks.
 * loadAd works in two steps. A task on taskExecutorService builds the RtbParameterProvider and
 * calls RtbProxy.preLoad with a full-screen size. It stores the returned RtbContext and its price,
 * then posts invokeAdLoaded or invokeAdLoadFailed with executeTaskOnMainThread. Because the fields
 * are written before the post, callbacks can rely on winningContext and score. cleanupAdapter
 * tears down the proxy and drops the renderer adapter.
 */
package com.elvelin.inventory.navidad.adapters.rtb.loaders

import android.app.Activity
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
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.logging.logger

class RtbLoaderRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbAdAdapter {

    /**
     * Read from the creation context when the adapter is built, and the source of
     * rtbBidderPayloadMap.
     */
    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    /**
     * Null before the first load finishes, then replaced by each preLoad result, failed ones
     * included.
     */
    override var winningContext: RtbContext? = null

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = adapterPayload.bidders

    val floorPrice: Double?
        get() = requestContext?.blockFloorPrice

    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Proxy cleanup runs before the renderer's. Setting the field to null means later calls leave
     * the renderer alone.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")

        // Captured before the task is scheduled, while the impression extension and creative APIs
        // come from requestContext at task run time.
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
            // Same call as the interstitial loader apart from AdTypes.REWARDED, with the size
            // derived from the given activity.
            val localWinningContext = rtbProxy.preLoad(
                activity,
                AdTypes.REWARDED,
                adNetworkName,
                adapterPayload,
                CreativeSizesUtils.getFullScreenDipSize(activity),
                adProviderId,
                creationContext.common.factoryImpl,
                paramsProvider,
                requestContext
            )

            winningContext = localWinningContext

            // Written even if the result carries an error, so score always tracks the latest
            // preLoad.
            score = localWinningContext.price

            taskExecutorService.executeTaskOnMainThread {
                if (localWinningContext.error == null) {
                    logger().debug("Loaded ad for $adProviderId and network: $adNetworkName")
                    invokeAdLoaded()
                } else {
                    logger().debug("Load failed for $adProviderId and network: $adNetworkName")
                    // Falls back to NO_FILL when no load error kind is given, and forwards
                    // message, code and domain, which may be null.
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

    override fun showAd(activity: Activity) {
        logger().debug("showAd()")
    }
}
