/*
 * Keeps one adapter's auction-to-display path and the state joining its steps. The caller runs
 * preLoad off the main thread and gets an RtbContext, error or bid, then passes that context to
 * loadCreative and, for fullscreen ads, calls renderCreative. loadingContext is the only state:
 * loadCreative sets it, the creative fetch callbacks compare against it by identity,
 * renderCreative requires it and cleanup clears it. Fetch results always hop to the main thread
 * before they touch the context or the renderer.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import android.content.Context
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.CreativeFetchCallback
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.BidType
import com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSize
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeLoadCallback
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeRenderCallback
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.networking.UserAgent
import org.json.JSONArray
import org.json.JSONObject

/**
 * One RTB adapter's link to the bidding server and the renderers: [preLoad] runs the auction
 * (builds the OpenRTB request from [RtbParameterProvider], posts it, keeps the winning seat bid),
 * [loadCreative] puts the winning creative into a renderer (fetching the markup first when the bid
 * carries only its URL) and [renderCreative] shows it.
 */
class RtbProxy(
    private val rtbFetcher: RtbFetcher,
    private val taskExecutorService: TaskExecutorService,
) {
    /** The context whose creative is being loaded; cleanup drops it, and with it a pending fetch. */
    @Volatile
    private var loadingContext: RtbContext? = null

    /** Runs the auction; blocking, so callers run it off the main thread. Failures come back as the context's error. */
    fun preLoad(
        context: Context,
        adType: AdTypes,
        adNetworkName: String,
        payload: RtbAdapterPayload,
        size: CreativeSize,
        adProviderId: String,
        factoryImpl: AdAdapterFactoryImpls,
        params: RtbParameterProvider,
        requestContext: RequestContext?,
    ): RtbContext {
        logger().debug("[RTB] preLoad $adType for $adProviderId ($adNetworkName, $factoryImpl)")
        // Taken once so the bid request's device.ua and the returned context carry the same value.
        val userAgent = UserAgent.getUserAgent(context)
        // Any exception while building the JSON becomes an OTHER error context; no network call is
        // made then.
        val request = try {
            buildRequest(context, adType, adNetworkName, payload, size, adProviderId, factoryImpl, params, userAgent)
        } catch (e: Exception) {
            logger().warn("[RTB] Bid request could not be built: $e")
            return RtbContext(error = AdRequestError(AdAdapterLoadErrors.OTHER, "Bid request could not be built: ${e.message}"),
                rtbAdAdapterId = adProviderId, userAgent = userAgent)
        }

        // Blocking HTTP call; transport or parse problems come back in errorWhilePerformingCall
        // rather than as an exception.
        val response = rtbFetcher.fetch(request)
        // A call error returns a context without a response body.
        response.errorWhilePerformingCall?.let {
            return RtbContext(error = it, rtbAdAdapterId = adProviderId, userAgent = userAgent)
        }
        // The body can be null without an error; the seat selection below then turns that into
        // NO_FILL.
        val body = response.body
        // The highest first bid over all seats wins.
        val seatBid = body?.seatBid
            ?.filter { !it.bid.isNullOrEmpty() }
            ?.maxByOrNull { it.bid!!.first().price ?: 0.0 }
            ?: return RtbContext(responseBody = body, error = AdRequestError(AdAdapterLoadErrors.NO_FILL, "RTB response has no bid"),
                rtbAdAdapterId = adProviderId, userAgent = userAgent)
        // A bid under the request's floor does not take part, as with any OpenRTB exchange.
        val price = seatBid.bid!!.first().price ?: 0.0
        // Only applied when the params carry a floor; equal prices pass. Example: price 0.4 with
        // floor 0.5 gives NO_FILL, while price 0.5 with floor 0.5 wins.
        params.bidFloor?.takeIf { price < it }?.let { floor ->
            return RtbContext(responseBody = body, error = AdRequestError(AdAdapterLoadErrors.NO_FILL, "Bid $price is below the floor $floor"),
                rtbAdAdapterId = adProviderId, userAgent = userAgent)
        }
        // The bidder is looked up by the seat name in the config's bidders; an unknown or null
        // seat leaves bidder null, so isWinningRenderer is false for every adapter.
        return RtbContext(
            responseBody = body,
            seatBid = seatBid,
            bidder = payload.bidders[seatBid.seat],
            rtbAdAdapterId = adProviderId,
            userAgent = userAgent,
        ).also { logger().debug("[RTB] Bid ${it.price} from ${seatBid.seat} for $adProviderId") }
    }

    /** Loads the context's creative into [renderer]; the outcome goes to [callback] on the main thread. */
    fun loadCreative(
        renderer: O7InventoryRendererAdapter,
        rtbContext: RtbContext,
        activity: Activity,
        callback: RtbCreativeLoadCallback,
    ) {
        // Set before any branch so a newer load immediately replaces whatever context an earlier
        // fetch was loading for.
        loadingContext = rtbContext
        // Markup present in the bid, or cached by an earlier fetch below, skips the network.
        rtbContext.creative?.let {
            renderer.loadCreative(activity, it, isVideo(rtbContext, it), callback)
            return
        }
        val creativeUrl = rtbContext.creativeUrl
        // With neither adm nor nurl the failure is reported right away, on the caller's thread.
        if (creativeUrl == null) {
            callback.onCreativeLoadFailure(AdAdapterLoadErrors.NO_FILL, "Bid carries no creative")
            return
        }
        rtbFetcher.fetchCreative(creativeUrl, object : CreativeFetchCallback {
            override fun onCreativeFetchSuccess(creative: String) {
                taskExecutorService.executeTaskOnMainThread {
                    // A cleanup or a newer load while the markup was on its way drops this result.
                    if (loadingContext !== rtbContext) return@executeTaskOnMainThread
                    // Caching the markup on the context lets a later load of the same context skip
                    // the fetch.
                    rtbContext.creative = creative
                    renderer.loadCreative(activity, creative, isVideo(rtbContext, creative), callback)
                }
            }

            override fun onCreativeFetchFailure(errorMessage: String) {
                taskExecutorService.executeTaskOnMainThread {
                    // A stale failure is dropped silently, just like a stale success.
                    if (loadingContext !== rtbContext) return@executeTaskOnMainThread
                    callback.onCreativeLoadFailure(AdAdapterLoadErrors.NO_FILL, "Creative fetch failed: $errorMessage")
                }
            }
        }, taskExecutorService)
    }

    /** Shows the fullscreen creative loaded into [renderer]. */
    fun renderCreative(renderer: O7InventoryRendererAdapter, callback: RtbCreativeRenderCallback) {
        // Only checks that a load was started; if the renderer holds no fullscreen creative,
        // showCreative reports AD_NOT_READY itself.
        if (loadingContext == null) {
            callback.onCreativeRenderFailure(AdAdapterShowErrors.AD_NOT_READY, "No creative was loaded")
            return
        }
        renderer.showCreative(callback)
    }

    /**
     * Leaves the renderer untouched; any fetch result still on its way is then ignored by the
     * identity check.
     */
    fun cleanup() {
        loadingContext = null
    }

    /**
     * The bid's prebid type decides; the markup is scanned only when the type is missing. VIDEO
     * type gives true, BANNER type with VAST markup gives false, no type with markup holding
     * "<VAST" gives true.
     */
    private fun isVideo(rtbContext: RtbContext, creative: String) =
        rtbContext.bidType == BidType.VIDEO || (rtbContext.bidType == null && creative.contains("<VAST"))

    /**
     * Returns the serialized OpenRTB request. With org.json, put with a null value removes the
     * key, so every null parameter (bid floor, ifa, consent strings) is left out of the JSON.
     */
    private fun buildRequest(
        context: Context,
        adType: AdTypes,
        adNetworkName: String,
        payload: RtbAdapterPayload,
        size: CreativeSize,
        adProviderId: String,
        factoryImpl: AdAdapterFactoryImpls,
        params: RtbParameterProvider,
        userAgent: String,
    ): String {
        // Only the first impression of the configured request template is used.
        val template = payload.openRtbRequest?.impressions?.firstOrNull()
        // The config's impression template decides the impression objects; without one the ad type does.
        val configuredTypes = template?.let {
            // A template with both banner and video yields [BANNER, VIDEO]; a template with
            // neither yields an empty list, not null.
            listOfNotNull(it.banner?.let { RtbRequestImpressionTypes.BANNER }, it.video?.let { RtbRequestImpressionTypes.VIDEO })
        }
        // The params merge the configured types with the ad type into the final set; banner and
        // video objects may both be present.
        val impressionTypes = params.getImpressionTypes(configuredTypes, adType)

        // In the ext merge the params' impression extension comes second, so its entries override
        // template keys of the same name.
        val imp = JSONObject()
            .put("id", params.impId)
            .put("tagid", params.getTagId(context, adType))
            .put("instl", params.isFullScreen(adType))
            .put("rwdd", params.isRewarded(adType))
            .put("bidfloor", params.bidFloor)
            .put("bidfloorcur", CURRENCY)
            .put("ext", JSONObject(template?.extensionMap.orEmpty() + params.impressionExtension))
        // Banner and video share the same width and height, taken from the size passed to preLoad.
        if (RtbRequestImpressionTypes.BANNER in impressionTypes) {
            imp.put("banner", JSONObject()
                .put("w", size.width)
                .put("h", size.height)
                .put("pos", params.bannerPositionOnScreen)
                .put("api", JSONArray(params.getBannerApi(OM_ENABLED).toList())))
        }
        if (RtbRequestImpressionTypes.VIDEO in impressionTypes) {
            imp.put("video", JSONObject()
                .put("w", size.width)
                .put("h", size.height)
                .put("pos", params.videoPositionOnScreen)
                .put("mimes", JSONArray(params.mimes))
                .put("protocols", JSONArray(params.protocols.toList()))
                .put("skip", if (params.isSkippable(adType)) 1 else 0)
                .put("api", JSONArray(params.getVideoApi(OM_ENABLED).toList())))
        }

        val app = JSONObject()
            .put("name", params.getApplicationName(context))
            .put("bundle", params.getPackageName(context))
            .put("domain", params.getApplicationDomain(context))
            .put("ver", params.getAppVersionName(context))
            .put("publisher", JSONObject().put("name", params.publisherName).put("domain", params.publisherDomain))

        val device = JSONObject()
            .put("ua", userAgent)
            .put("make", params.deviceMake)
            .put("model", params.deviceModel)
            .put("os", params.deviceOS)
            .put("osv", params.deviceOSVersion)
            .put("hwv", params.deviceHardwareVersion)
            .put("w", params.getFullScreenPxWidth(context))
            .put("h", params.getFullScreenPxHeight(context))
            .put("ppi", params.getPixelsPerLinerInch(context))
            .put("devicetype", params.getDeviceType(context))
            .put("connectiontype", params.getDeviceConnectionType(context))
            .put("language", params.browserLanguage)
            .put("ifa", params.ifa)
            .put("dnt", params.doNotTrack)
            .put("lmt", params.limitAdTracking)
            .put("js", params.javaScriptSupport)
            .put("mccmnc", params.getMobileCountryCodeAndMobileNetworkCode(context))
            .put("geo", JSONObject().put("country", params.userCountry))
            .put("ext", JSONObject().put("trackingAuthorized", params.isTrackingAuthorized()))

        val user = JSONObject()
            .put("id", params.uid)
            .put("gender", params.gender)
            .put("yob", params.yearOfBirth)
            .put("ext", JSONObject()
                .put("consent", params.getGdprIabTcfConsentString(context))
                .put("installedApps", JSONArray(params.installedApps))
                .put("paidUser", params.paidUserFlag))

        // coppa is 1 only when isChildDirected() returns true; false and null both give 0.
        val regs = JSONObject()
            .put("coppa", if (params.isChildDirected() == true) 1 else 0)
            .put("ext", JSONObject()
                .put("jurisdiction", params.jurisdictionZone.toString())
                .put("us_privacy", params.getCcpaIabUsPrivacyString(context))
                .put("doNotSell", params.doNotSell)
                .put("ageGatePassed", params.isAgeGatePassed()))

        val bidders = JSONObject()
        // Each configured seat is announced with its networkId only, keyed by the same seat name
        // that preLoad later uses to find the winner's bidder.
        payload.bidders.forEach { (seat, bidder) -> bidders.put(seat, JSONObject().put("networkId", bidder.networkId)) }

        // One impression per request; cur and bidfloorcur both come from CURRENCY. The API maps
        // get string keys because JSONObject keys must be strings.
        return JSONObject()
            .put("id", params.requestId)
            .put("imp", JSONArray().put(imp))
            .put("app", app)
            .put("device", device)
            .put("user", user)
            .put("regs", regs)
            .put("tmax", params.maxExchangeTimeMillis)
            .put("cur", JSONArray().put(CURRENCY))
            .put("ext", JSONObject()
                .put("sdkVersion", params.libraryVersion)
                .put("rendererVersion", params.rendererVersion)
                .put("adNetwork", adNetworkName)
                .put("adProviderId", adProviderId)
                .put("factoryImplementation", factoryImpl.name)
                .put("deviceDate", params.deviceDate)
                .put("dataSharingAllowed", payload.dataSharingAllowed)
                .put("bidders", bidders)
                .put("bidderConsents", params.getConsentsForBidders(params.jurisdictionZone, payload.bidders)?.let { JSONObject(it) })
                .put("bannerApis", params.bannerApis?.let { JSONObject(it.mapKeys { (key, _) -> key.toString() }) })
                .put("videoApis", params.videoApis?.let { JSONObject(it.mapKeys { (key, _) -> key.toString() }) }))
            .toString()
    }

    private companion object {
        const val CURRENCY = "USD"
        /** The renderers measure through Open Measurement. */
        const val OM_ENABLED = true
    }
}
