/*
 * Runs an RTB load for an interstitial slot through RtbProxy and turns the result into the base
 * adapter's loaded or failed callback. A task on taskExecutorService builds the request
 * parameters, calls preLoad with a full-screen size taken from the activity, and records the
 * winning context and its price. Only after that is the callback posted with
 * executeTaskOnMainThread, so listeners see winningContext and score already filled in.
 * cleanupAdapter must release the proxy and renderer adapter once the adapter is done.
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
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.logging.logger

class RtbLoaderInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy,
) : InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbAdAdapter {

    /**
     * Fixed at construction; every read of rtbBidderPayloadMap returns this payload's bidders.
     */
    private val adapterPayload: RtbAdapterPayload = creationContext.rtb.adapterPayload
    /**
     * Stays null until preLoad returns, then holds the last result, whether it won or failed.
     */
    override var winningContext: RtbContext? = null

    override val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
        get() = adapterPayload.bidders

    val floorPrice: Double?
        get() = requestContext?.blockFloorPrice

    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter? = o7InventoryRendererAdapter

    /**
     * Order is proxy, then renderer adapter. The field is cleared so that a second call does not
     * call cleanUp on the renderer again.
     */
    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")

        // The floor price is snapshotted before scheduling. The other requestContext fields are
        // read later, inside the task, when it actually runs.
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
            // The full-screen size depends on the activity passed to loadAd, so it reflects that
            // activity's display at load time.
            val localWinningContext = rtbProxy.preLoad(
                activity,
                AdTypes.INTERSTITIAL,
                adNetworkName,
                adapterPayload,
                CreativeSizesUtils.getFullScreenDipSize(activity),
                adProviderId,
                creationContext.common.factoryImpl,
                paramsProvider,
                requestContext
            )

            winningContext = localWinningContext

            // Set from the returned price whatever the outcome, including on error.
            score = localWinningContext.price

            taskExecutorService.executeTaskOnMainThread {
                if (localWinningContext.error == null) {
                    logger().debug("Loaded ad for $adProviderId and network: $adNetworkName")
                    invokeAdLoaded()
                } else {
                    logger().debug("Load failed for $adProviderId and network: $adNetworkName")
                    // A null load error kind is reported as NO_FILL. The remaining error details
                    // are forwarded as they are.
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
