/*
 * Wraps the AppLovin MAX SDK. It initializes the SDK once per SDK key, and it builds banner,
 * interstitial and rewarded ads from a placement and an optional request context, then starts
 * loading them. Each load path runs the same steps: set the listener, apply the retry and caching
 * extra parameters, pass RTB third-party response entries and publisher "applovin" custom params
 * as local extras, set the computed price parameter, then call loadAd. Interstitial and rewarded
 * loads add their zone ids to a shared set, which is written into the SDK settings when caching is
 * off. A rewarded load for a zone suspends until any rewarded ad shown for that zone is hidden or
 * fails to display; a wrapping listener tracks this.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinInit
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.adapters.applovin.tool.AppLovinMaxDebugValues
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.logging.logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

object ApplovinMediationProxy {

    /**
     * Passed as the adaptive width or inline maximum height when the banner size leaves that value
     * null.
     */
    private const val ADAPTIVE_SIZE_UNSET = -1

    /**
     * Always accessed while synchronized on the set itself. Ids are only added and never removed,
     * so the settings string lists every interstitial or rewarded zone loaded so far.
     */
    private val existingZoneIds = mutableSetOf<String>()

    const val MULTIPLY_TO_ECPM = 1000
    private const val APPLOVIN_NAMESPACE = "applovin"

    /**
     * Ten decimal places, so a revenue of 0.0012 becomes "0.0012000000".
     */
    private const val numberFormat = "%.10f"

    // Per zone, completed once the currently shown rewarded ad is hidden or fails to display.
    private val zoneShowDeferreds = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /**
     * Null until the first initialization of a new key starts. It is then replaced by a fresh
     * deferred, which the SDK completion callback completes.
     */
    var waitForInitToFinish: CompletableDeferred<Unit>? = null

    /**
     * A key is added only inside the SDK completion callback, so it counts as initialized only
     * after the SDK has reported back.
     */
    private val initializedSdkKeys = HashSet<String>()

    /**
     * Suspends until the SDK finishes initializing, or returns at once for a key already recorded.
     * The result is Success in both cases, and the isActive checks keep a cancelled caller from
     * being resumed.
     */
    suspend fun initializeMediation(
        data: ApplovinData.Init
    ): ApplovinData = suspendCancellableCoroutine { continuation ->

        AppLovinSdk.getInstance(data.activity).settings.apply {
            // These debug settings are applied on every call, even when initialization is then
            // skipped.
            setVerboseLogging(data.isDevMode || AppLovinMaxDebugValues.verboseLogging)
        }
        AppLovinSdk.getInstance(data.activity).settings.apply {
            setCreativeDebuggerEnabled(AppLovinMaxDebugValues.creativeDebuggerEnabled)
        }

        if (data.sdkKey in initializedSdkKeys) {
            logger().debug("ApplovinMediation: Skipping Applovin max sdk initialization - already initialized")
            if (continuation.isActive) {
                continuation.resume(ApplovinData.Success)
            }
        } else {
            // The deferred's parent is a standalone Job, so it is not tied to the caller's
            // coroutine.
            waitForInitToFinish = CompletableDeferred(Job())
            logger().debug("ApplovinMediation: Initializing Applovin max sdk with sdkKey: ${data.sdkKey}")
            AppLovinSdk.getInstance(data.activity).initialize(
                AppLovinSdkInitializationConfiguration
                    .builder(data.sdkKey)
                    .setMediationProvider("max")
                    .setTestDeviceAdvertisingIds(
                        if (data.testAds || AppLovinMaxDebugValues.testAds) {
                            // In test mode the device's GAID is registered as a test device when
                            // it can be read. A failure is logged and yields an empty list through
                            // listOfNotNull.
                            listOfNotNull(
                                ApplovinInit.logGaid(data.activity)
                                    .onSuccess { Timber.client("applovin").d("Got GAID: $it") }
                                    .onFailure { Timber.client("applovin").d(it, "Could not get GAID") }
                                    .getOrNull()
                            )
                        } else {
                            emptyList()
                        }
                    ).build()
            ) { _ ->
                initializedSdkKeys.add(data.sdkKey)
                waitForInitToFinish?.complete(Unit)
                if (continuation.isActive) {
                    continuation.resume(ApplovinData.Success)
                }
            }
        }
    }

    /**
     * Returns the view right after starting the load; load results arrive through the listener,
     * and paid impressions arrive through the revenue callback.
     */
    fun loadBanner(
        activity: Activity,
        requestContext: RequestContext?,
        placement: ApplovinPlacementData,
        bannerSize: A11BannerAdSize,
        listener: MaxAdViewAdListener,
        revenue: (MaxAd) -> Unit
    ): MaxAdView {

        val zoneId = placement.zoneId

        // Standard uses no adaptive sizing, anchored sets only a width, and inline also caps the
        // height; missing values fall back to -1.
        val config = when (bannerSize) {
            A11BannerAdSize.Standard -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.NONE)
                    .build()
            }
            is A11BannerAdSize.AnchoredAdaptive -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    .setAdaptiveWidth(bannerSize.widthDp ?: ADAPTIVE_SIZE_UNSET)
                    .build()
            }
            is A11BannerAdSize.InlineAdaptive -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
                    .setAdaptiveWidth(bannerSize.widthDp ?: ADAPTIVE_SIZE_UNSET)
                    .setInlineMaximumHeight(bannerSize.maxHeightDp ?: ADAPTIVE_SIZE_UNSET)
                    .build()
            }
        }

        val adView = MaxAdView(zoneId, config)

        // A null width turns into MATCH_PARENT when pixels are computed below.
        val widthDp: Int? = when (bannerSize) {
            A11BannerAdSize.Standard -> 320
            is A11BannerAdSize.AnchoredAdaptive -> bannerSize.widthDp
            is A11BannerAdSize.InlineAdaptive -> bannerSize.widthDp
        }
        // Inline heights are capped by maxHeightDp, so an adaptive height of 90 with a maximum of
        // 60 gives 60. With no maximum, the cap is Int.MAX_VALUE and has no effect.
        val heightDp = when (bannerSize) {
            A11BannerAdSize.Standard -> 50
            is A11BannerAdSize.AnchoredAdaptive -> adaptiveBannerHeightDp(activity, bannerSize.widthDp)
            is A11BannerAdSize.InlineAdaptive -> adaptiveBannerHeightDp(activity, bannerSize.widthDp)
                .coerceAtMost(bannerSize.maxHeightDp ?: Int.MAX_VALUE)
        }

        val widthPx = if (widthDp != null) AppLovinSdkUtils.dpToPx(activity, widthDp) else ViewGroup.LayoutParams.MATCH_PARENT
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)
        adView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)

        adView.setListener(listener)
        adView.setRevenueListener { revenue(it) }

        // Precache is disabled only when the placement turns caching off.
        if (!placement.caching) {
            adView.setExtraParameter("disable_precache", "true")
        }
        if (!placement.isAutoRetryEnabled) {
            adView.setExtraParameter("disable_auto_retries", "true")
        }
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")

        // RTB response entries are set first and publisher custom params second, so publisher
        // params are applied later for the same key.
        requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
            logger().debug("ApplovinMediation: Banner additional data: $key is $value")
            adView.setLocalExtraParameter(key, value)
        }

        applyPublisherApplovinParameters(requestContext, "Banner") { key, value -> adView.setLocalExtraParameter(key, value) }

        (
            requestContext?.nonZeroTailMediationScore?.let {
                // The price value is the nonzero tail mediation score times the adjustment factor
                // (1.0 when absent), otherwise the block floor price. For example, a score of 2.0
                // with a factor of 0.8 sends "1.6". When neither value exists, the parameter is
                // not set.
                it * (requestContext.tailMediationAdjustmentFactor?.toDouble() ?: 1.0)
            } ?: requestContext?.blockFloorPrice
            )?.let {
            logger().debug("ApplovinMediation: Adjusted score: $it")
            adView.setExtraParameter("jC7Fp", it.toString())
        }

        // Auto refresh is stopped before loading, so this view loads once rather than refreshing
        // on its own.
        adView.stopAutoRefresh()
        adView.loadAd()

        return adView
    }

    /**
     * Uses the width-specific adaptive size when a width is given and the activity-based one
     * otherwise. If the SDK returns no size, it falls back to the fixed banner height.
     */
    private fun adaptiveBannerHeightDp(activity: Activity, widthDp: Int?): Int {
        val size = widthDp?.let {
            MaxAdFormat.BANNER.getAdaptiveSize(it, activity)
        } ?: MaxAdFormat.BANNER.getAdaptiveSize(activity)
        return size?.height ?: MaxAdFormat.BANNER.size.height
    }

    /**
     * Creates a new interstitial on each call and starts loading it; readiness and results are
     * reported through the listener.
     */
    fun loadInterstitial(
        activity: Activity,
        requestContext: RequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxAdListener
    ): MaxInterstitialAd {

        // The zone is recorded before the caching check, so the settings string written below
        // already includes it.
        synchronized(existingZoneIds) {
            existingZoneIds.add(placement.zoneId)
        }

        if (!placement.caching) {
            val sdk = AppLovinSdk.getInstance(activity.applicationContext)
            // Writes every recorded zone joined with ", ", for example "a, b".
            addZoneIdsToSettings(sdk)
        }

        val interstitial = MaxInterstitialAd(placement.zoneId)
        interstitial.setListener(listener)

        if (!placement.isAutoRetryEnabled) {
            interstitial.setExtraParameter("disable_auto_retries", "true")
        }

        requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
            logger().debug("ApplovinMediation: Interstitial additional data: $key is $value")
            interstitial.setLocalExtraParameter(key, value)
        }

        applyPublisherApplovinParameters(requestContext, "Interstitial") { key, value -> interstitial.setLocalExtraParameter(key, value) }

        (
            requestContext?.nonZeroTailMediationScore?.let {
                // Same price rule as for banners: adjusted tail score first, block floor price as
                // the fallback.
                it * (requestContext.tailMediationAdjustmentFactor?.toDouble() ?: 1.0)
            } ?: requestContext?.blockFloorPrice
            )?.let {
            logger().debug("ApplovinMediation: Adjusted score: $it")
            interstitial.setExtraParameter("jC7Fp", it.toString())
        }

        interstitial.loadAd()

        return interstitial
    }

    /**
     * Suspends only while a rewarded ad for the same zone is on screen, then configures and loads
     * the zone's shared rewarded instance.
     */
    suspend fun loadRewarded(
        activity: Activity,
        requestContext: RequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxRewardedAdListener
    ): MaxRewardedAd {

        // Wait until an ad currently shown for this zone has been closed.
        zoneShowDeferreds[placement.zoneId]?.await()

        synchronized(existingZoneIds) {
            existingZoneIds.add(placement.zoneId)
        }

        if (!placement.caching) {
            val sdk = AppLovinSdk.getInstance(activity.applicationContext)
            addZoneIdsToSettings(sdk)
        }

        // The SDK returns one instance per zone, so each load replaces the listener and the latest
        // caller receives the events.
        val rewarded = MaxRewardedAd.getInstance(placement.zoneId)

        // The wrapper keeps zoneShowDeferreds in step with display and hide events, which the
        // await above depends on.
        rewarded.setListener(ShowTrackingRewardedListener(listener, placement.zoneId, zoneShowDeferreds))

        if (!placement.isAutoRetryEnabled) {
            rewarded.setExtraParameter("disable_auto_retries", "true")
        }

        requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
            logger().debug("ApplovinMediation: Rewarded additional data: $key is $value")
            rewarded.setLocalExtraParameter(key, value)
        }

        applyPublisherApplovinParameters(requestContext, "Rewarded") { key, value -> rewarded.setLocalExtraParameter(key, value) }

        (
            requestContext?.nonZeroTailMediationScore?.let {
                it * (requestContext.tailMediationAdjustmentFactor?.toDouble() ?: 1.0)
            } ?: requestContext?.blockFloorPrice
            )?.let {
            logger().debug("ApplovinMediation: Adjusted score: $it")
            // Uses the same price rule as banners and interstitials.
            rewarded.setExtraParameter("jC7Fp", it.toString())
        }

        rewarded.loadAd()

        return rewarded
    }

    /**
     * Reads the "applovin" entry of the custom parameters. Nothing is set if that entry is missing
     * or is not a map; null keys are skipped, and every other key is passed as its toString().
     */
    fun applyPublisherApplovinParameters(
        requestContext: RequestContext?,
        format: String,
        setLocalExtraParameter: (key: String, value: Any?) -> Unit
    ) {
        @Suppress("UNCHECKED_CAST") val applovinCustomParams = requestContext?.customParameters?.get(APPLOVIN_NAMESPACE) as? Map<Any?, Any?>
        applovinCustomParams?.forEach { (key, value) ->
            if (key != null) {
                val stringKey = key.toString()
                logger().debug("ApplovinMediation: $format publisher custom param: $stringKey is $value")
                setLocalExtraParameter(stringKey, value)
            }
        }
    }

    /**
     * A null ad makes both overloads do nothing and return null.
     */
    fun showAd(interstitial: MaxInterstitialAd?) = interstitial?.showAd()
    fun showAd(rewarded: MaxRewardedAd?) = rewarded?.showAd()

    /**
     * Returns null, not false, when the ad is null.
     */
    fun isAdReady(interstitial: MaxInterstitialAd?) = interstitial?.isReady
    fun isAdReady(rewarded: MaxRewardedAd?) = rewarded?.isReady

    /**
     * If the revenue is missing or formatting throws, the revenue string is null. The comma
     * replacement turns any comma in the formatted number into a dot.
     */
    fun mapImpressionToRevenueData(data: MaxAd?): RequestContext.RevenueData {
        return RequestContext.RevenueData(
            AdInfoEventData.Type.IMPRESSION_EVENT.systemName,
            data?.revenue?.runCatching { String.format(Locale.US, numberFormat, this).replace(",", ".") }?.getOrNull(),
            data?.revenuePrecision,
            data?.networkName
        )
    }

    /**
     * Runs under the same lock as the adds, so the joined string reflects a consistent snapshot of
     * the set.
     */
    private fun addZoneIdsToSettings(sdk: AppLovinSdk) {

        synchronized(existingZoneIds) {
            val ids = existingZoneIds.joinToString(", ")
            sdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", ids)
        }
    }

    /**
     * Forwards every callback to the delegate and adds zone show tracking. A display creates the
     * zone's deferred, and hiding or a display failure removes and completes it, which releases
     * any loadRewarded waiting on that zone.
     */
    private class ShowTrackingRewardedListener(
        private val delegate: MaxRewardedAdListener,
        private val zoneId: String,
        private val deferreds: ConcurrentHashMap<String, CompletableDeferred<Unit>>
    ) : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) = delegate.onAdLoaded(ad)
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) = delegate.onAdLoadFailed(adUnitId, error)
        override fun onAdClicked(ad: MaxAd) = delegate.onAdClicked(ad)
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = delegate.onUserRewarded(ad, reward)

        override fun onAdDisplayed(ad: MaxAd) {
            // The entry is created before the delegate runs and overwrites any existing entry for
            // this zone.
            deferreds[zoneId] = CompletableDeferred()
            delegate.onAdDisplayed(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            // Removes the entry before completing it, so later loads find no entry and do not
            // wait. If no entry exists, nothing is completed.
            deferreds.remove(zoneId)?.complete(Unit)
            delegate.onAdHidden(ad)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            deferreds.remove(zoneId)?.complete(Unit)
            delegate.onAdDisplayFailed(ad, error)
        }
    }
}
