/*
 * Wraps AppLovin MAX banner ads in the banner adapter base class. loadAd sets privacy, then in a
 * coroutine waits for any pending proxy init, initializes mediation and asks
 * ApplovinMediationProxy for a MaxAdView. The nested BannerListener reaches the adapter through a
 * weak reference and copies revenue and network details into parameters and requestContext before
 * signalling load. cleanupAdapter bumps a counter so that a load still in flight never stores a
 * banner after cleanup. It also detaches the transparency layout listener and destroys the view.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinIbaConfigurator
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.Debuggable
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.SampleAdapterFilterContext
import com.elvelin.inventory.navidad.core.common.DoubleFormatting
import com.elvelin.inventory.navidad.logging.logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class ApplovinMediationBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), Debuggable {

    /**
     * Assigned only at the end of the load coroutine and cleared by cleanupAdapter; while null,
     * getAdView returns null and makeAdViewContentsTransparent does nothing.
     */
    private var banner: MaxAdView? = null

    /**
     * Set at most once between cleanups by makeAdViewContentsTransparent, which checks it for null
     * before adding a new listener.
     */
    private var transparencyLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // The observer the listener was added to: once the view is detached, its viewTreeObserver is
    // a new one that does not hold the listener.
    private var transparencyLayoutObserver: ViewTreeObserver? = null

    @Volatile
    private var cleanupCount = 0

    private val isIba = creationContext.common.isIba

    /**
     * Lazy, so the placement data is first built inside the load coroutine when sdkKey is read.
     */
    private val placements: ApplovinPlacementData by lazy {
        creationContext.common.placements.let { ApplovinPlacementData.makeFrom(it) }
    }

    private val a11AdSize: A11BannerAdSize = creationContext.adSize

    /**
     * Filled by BannerListener.onAdLoaded and handed out unchanged by getCallbackParameters; each
     * later load overwrites the same three keys.
     */
    private val parameters: MutableMap<String, String> = mutableMapOf()

    /**
     * The adapter reports itself disabled only while the privacy service marks the user as child
     * directed; otherwise no reason is returned.
     */
    override val disabled: AdAdapter.DisableReason? get() {
        return when (appServices.privacyService.isChildDirected) {
            true -> AdAdapter.DisableReason.CHILD_DIRECTED
            else -> null
        }
    }

    override fun loadAd(activity: Activity) {
        super.loadAd(activity)
        isMaxAdapter = true
        // Example: score 2.5 with factor 0.8 gives 2.0 before formatting; a missing factor counts
        // as 1.0. The result is used only in the debug log below.
        val tailMediationAdjustedScore = requestContext?.nonZeroTailMediationScore?.let { score ->
            val adjustmentFactor = requestContext?.tailMediationAdjustmentFactor ?: 1.0
            DoubleFormatting.parseToDefaultScale(score * adjustmentFactor)
        }

        logger().debug(
            "ApplovinMediation: Score for banner ad - " +
                    " | TM Adjusted score: $tailMediationAdjustedScore" +
                    " | TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor}" +
                    " | TM Partner: ${requestContext?.tailMediationPartner}" +
                    " | TM Score: ${requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it) }}"
        )
        // Runs before the coroutine starts, so privacy is set before mediation is initialized or a
        // banner is requested.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)
        // Captured on the calling thread; if cleanupAdapter runs before the coroutine reaches
        // loadBanner, the counts differ and the load is dropped.
        val cleanupCountAtLoad = cleanupCount
        taskExecutorService.scope.launch {
            // When waitForInitToFinish is null, the safe call skips the wait and initialization
            // starts at once.
            ApplovinMediationProxy.waitForInitToFinish?.await()
            val initData =
                ApplovinData.Init(
                    sdkKey = placements.sdkKey,
                    activity = activity,
                    isIba = isIba,
                    adNetworkName = adNetworkName,
                    appServices = appServices
                )
            ApplovinMediationProxy.initializeMediation(initData)
            // The listener holds the adapter only weakly, so it does not keep the adapter
            // reachable; once the adapter is collected, every callback becomes a no-op.
            val listener =
                BannerListener(WeakReference(this@ApplovinMediationBannerAdapter))
            // Replaces requestContext.revenueData with the mapped impression each time this is
            // invoked.
            val publisherRevenueListener: (MaxAd) -> Unit =
                { requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(it) }
            // Example: the count was 0 at load and one cleanup made it 1, so the coroutine returns
            // without creating a banner that nothing would destroy.
            if (cleanupCountAtLoad != cleanupCount) {
                return@launch
            }
            banner = ApplovinMediationProxy.loadBanner(
                activity = activity,
                requestContext = requestContext,
                placement = placements,
                bannerSize = a11AdSize,
                listener = listener,
                revenue = publisherRevenueListener
            )
        }
    }

    /**
     * Both adaptive kinds fill their parent; only Standard uses the fixed normal size.
     */
    override fun getBannerAdSize(activity: Activity): BannerAdSizes {
        return when (a11AdSize) {
            is A11BannerAdSize.AnchoredAdaptive -> BannerAdSizes.FIT_PARENT
            is A11BannerAdSize.InlineAdaptive -> BannerAdSizes.FIT_PARENT
            is A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
        }
    }

    override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes {
        return when (a11AdSize) {
            is A11BannerAdSize.AnchoredAdaptive -> {
                // getAdaptiveSize can return null, in which case the fixed MAX banner size
                // supplies width and height.
                val size = MaxAdFormat.BANNER.getAdaptiveSize(activity as Context)
                val actualSize = size ?: MaxAdFormat.BANNER.size
                BannerAdSizes.MAX_ADAPTIVE.also {
                    it.widthDp = actualSize.width
                    it.heightDp = actualSize.height
                }
            }

            is A11BannerAdSize.InlineAdaptive -> {
                val size = MaxAdFormat.BANNER.getAdaptiveSize(activity as Context)
                val actualSize = size ?: MaxAdFormat.BANNER.size
                BannerAdSizes.MAX_ADAPTIVE.also {
                    it.widthDp = actualSize.width
                    it.heightDp = actualSize.height
                }
            }

            // Standard needs no measured size, so the activity is not consulted.
            A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
        }
    }

    /**
     * The counter is bumped first so that a load coroutine already past its await sees the change
     * before it assigns banner.
     */
    override fun cleanupAdapter() {
        cleanupCount++
        transparencyLayoutListener?.let { listener ->
            transparencyLayoutObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
            // Also removes the listener from the banner's current observer, covering the case
            // where the stored observer is no longer alive.
            banner?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
        transparencyLayoutListener = null
        transparencyLayoutObserver = null
        // Destroyed before being cleared, so a later getAdView returns null and no listener
        // callback can restyle the view.
        banner?.destroy()
        banner = null
    }

    /**
     * Describes the adapter to the filtering layer as a static integration that can store at most
     * one ad.
     */
    override fun getFilterContext(): SampleAdapterFilterContext {
        return SampleAdapterFilterContext.Builder()
            .isStaticIntegration(true)
            .adapterIbaStatus(ApplovinIbaConfigurator.ibaStatus)
            .isIbaAdapter(isIba)
            .loadCount(numOfFetchCalls.get())
            .networkName(adNetworkName)
            .adUnit(creationContext.common.adUnit.id)
            .storageCount(storageCount)
            .storageCap(1)
            .build()
    }

    override fun getAdView(): View? {
        // Every call with a loaded banner fires invokeAdShown, so repeated calls report repeated
        // shows.
        banner?.let { invokeAdShown() }
        return banner
    }

    override fun getCallbackParameters(): Map<String, String> {
        return parameters
    }

    class BannerListener(private val adapter: WeakReference<ApplovinMediationBannerAdapter>) :
        MaxAdViewAdListener {

        /**
         * Logs every MAX detail of the fill, then, if the adapter is still reachable, records
         * revenue and network data before invokeAdLoaded so that listeners of that event already
         * see them.
         */
        override fun onAdLoaded(ad: MaxAd) {
            val networkName = ad.networkName
            val adFormat = ad.format
            val size = ad.size
            val networkPlacement = ad.networkPlacement
            val placement = ad.placement
            val creativeId = ad.creativeId
            val adReviewCreativeId = ad.adReviewCreativeId
            val revenue = DoubleFormatting.parseRevenueString(ad.revenue)
            val revenuePrecision = ad.revenuePrecision
            val dspName = ad.dspName
            val dspId = ad.dspId
            logger().debug(
                "ApplovinMediation: Successfully loaded banner ad from " +
                        "$networkName other data from this ad are following: " +
                        " format - $adFormat " +
                        " size - $size " +
                        " network placement - $networkPlacement " +
                        " placement - $placement " +
                        " creative id - $creativeId " +
                        " ad review creative id - $adReviewCreativeId " +
                        " revenue - $revenue " +
                        " revenue precision - $revenuePrecision " +
                        " display name - $dspName" +
                        "display id - $dspId"
            )
            adapter.get()?.apply {
                // Revenue is scaled by 1000, so 0.002 becomes a score of 2.0; zero or negative
                // revenue leaves the score null.
                score = ad.revenue.takeIf { it > 0 }?.times(1000)
                // The same revenue values go both into the callback parameters and into the
                // request context's tail mediation fields.
                parameters["revenuePartner"] = ad.networkName
                parameters["revenue"] = DoubleFormatting.parseRevenueString(ad.revenue)
                parameters["revenuePrecision"] = ad.revenuePrecision.toString()
                requestContext?.tailMediationPartner = ad.networkName
                requestContext?.tailMediationPricePrecision = ad.revenuePrecision
                requestContext?.tailMediationRevenue = DoubleFormatting.parseToHighPrecision(ad.revenue)
                requestContext?.tailMediationCreativeId = ad.creativeId
                requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(ad)
                invokeAdLoaded()
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.apply {
                // The match ignores case and only needs the name to contain the constant; a null
                // network name counts as no match.
                if (ad.networkName?.contains(YSO_NETWORK_NAME, true) == true) {
                    makeAdViewContentsTransparent()
                }
                invokeAdShownCallback()
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdCollapsed(ad: MaxAd) {
        }

        override fun onAdExpanded(ad: MaxAd) {
        }

        override fun onAdLoadFailed(
            adUnitId: String,
            error: MaxError
        ) {
            logger().debug(
                "ApplovinMediation: Ad load for banner failed with ${error.message}." +
                        " Other data being: " +
                        " error code - ${error.code}" +
                        "  mediated network error code - ${error.mediatedNetworkErrorCode}" +
                        "  mediated network error message - ${error.mediatedNetworkErrorMessage}"
            )
            // MAX error code and message are mapped to the adapter's own load error before being
            // reported.
            adapter.get()?.invokeAdLoadFailed(
                ApplovinMediationErrorMapper.mapError(
                    error.code, error.message
                )
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger().debug("ApplovinMediation: Ad show for banner failed with ${error.message}")
            // Show failures use a separate mapping from load failures.
            adapter.get()?.invokeAdShowFailed(
                ApplovinMediationErrorMapper.mapShowError(error.code, error.message)
            )
        }

        override fun onAdHidden(ad: MaxAd) {
        }
    }

    /**
     * Clears backgrounds at once, then keeps them clear through one global layout listener,
     * because the ad view may add children after it is displayed.
     */
    private fun makeAdViewContentsTransparent() {
        val adView = banner ?: return

        applyTransparentBackground(adView)

        // Re-apply whenever the ad view lays out new children
        if (transparencyLayoutListener == null) {
            val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                applyTransparentBackground(adView)
            }
            transparencyLayoutListener = layoutListener
            // The observer in use at this moment is kept so cleanupAdapter can remove the listener
            // from it later.
            transparencyLayoutObserver = adView.viewTreeObserver.apply { addOnGlobalLayoutListener(layoutListener) }
        }
    }

    /**
     * Recurses depth first through every descendant, making each view's background transparent,
     * not just the top-level view.
     */
    private fun applyTransparentBackground(view: View) {
        view.setBackgroundColor(Color.TRANSPARENT)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                applyTransparentBackground(child)
            }
        }
    }

    override fun setTestMode(context: Context) {
        // Only turns on verbose SDK logging for the given context; nothing here turns it off
        // again.
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }

    override fun openDebugMenu(context: Context) {
        // Opens the AppLovin mediation debugger for the SDK instance tied to the context.
        AppLovinSdk.getInstance(context).showMediationDebugger()
    }

    companion object {
        private const val YSO_NETWORK_NAME = "YSO"
    }
}
