/*
 * Adapts an AppLovin MAX interstitial to the rewarded ad adapter contract. Loading runs in a
 * coroutine that waits for any pending SDK initialization, initializes mediation, and then asks
 * the proxy for an interstitial. That interstitial's listener holds the adapter only weakly. On
 * load, the listener fills the score, the callback parameters and the request context; it forwards
 * click, failure, display and hide events as adapter callbacks. Showing goes ahead only when the
 * proxy reports the stored interstitial as ready.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinIbaConfigurator
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.DoubleFormatting
import com.elvelin.inventory.navidad.logging.logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class ApplovinMediationRewardedInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Read once at construction and used both for mediation init and for the filter context.
     */
    private val isIba = creationContext.common.isIba

    /**
     * Stays null until the launched coroutine finishes loading, so an earlier showAd call takes
     * the not-ready branch.
     */
    private var interstitial: MaxInterstitialAd? = null

    private val placements = ApplovinPlacementData.makeFrom(creationContext.common.placements)

    /**
     * Filled by the listener on each successful load, so a later load overwrites the same three
     * keys.
     */
    private val parameters: MutableMap<String, String> = mutableMapOf()

    override val disabled: AdAdapter.DisableReason? get() {
        // Compared with == true, so a null or false privacy flag leaves the adapter enabled.
        return if (appServices.privacyService.isChildDirected == true) {
            AdAdapter.DisableReason.CHILD_DIRECTED
        } else {
            null
        }
    }

    override fun cleanupAdapter() {
        interstitial?.destroy()
    }

    override fun loadAd(activity: Activity) {
        // Set synchronously, before any of the asynchronous load work starts.
        isMaxAdapter = true

        // The adjusted score is the tail mediation score times the adjustment factor, falling back
        // to 1.0 when the factor is missing. For example, a score of 2.0 with a factor of 0.5 logs
        // 1.0.
        logger().debug(
            "ApplovinMediation: Score for rewarded interstitial ad -  " +
                "| TM Adjusted score: ${requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it * (requestContext?.tailMediationAdjustmentFactor ?: 1.0)) }} " +
                "| TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor} " +
                "| TM Partner: ${requestContext?.tailMediationPartner} " +
                "| TM Score: ${requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it) }}",
        )

        // Privacy settings are applied before initialization and loading so they are in place when
        // the SDK starts.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)
        // Returns at once; loading finishes later on the executor scope, and results arrive
        // through the listener.
        taskExecutorService.scope.launch {
            // Wait for a pending SDK initialization before initializing and loading
            ApplovinMediationProxy.waitForInitToFinish?.await()
            ApplovinMediationProxy.initializeMediation(
                ApplovinData.Init(
                    placements.sdkKey,
                    activity,
                    isIba,
                    adNetworkName,
                    appServices,
                ),
            )

            val implicitLoadedAd = ApplovinMediationProxy.loadInterstitial(
                activity,
                requestContext,
                placements,
                InterstitialListener(WeakReference(this@ApplovinMediationRewardedInterstitialAdapter)),
            ).apply {
                // Each paid impression replaces the revenue data that onAdLoaded stored earlier.
                setRevenueListener { ad ->
                    requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(ad)
                }
            }

            // Assigned only after loadInterstitial returns, so showAd sees null until then.
            interstitial = implicitLoadedAd
        }
    }

    override fun showAd(activity: Activity) {
        // Anything other than true from the proxy, including null for a missing interstitial, is
        // treated as not ready.
        if (ApplovinMediationProxy.isAdReady(interstitial) == true) {
            // The shown callback fires before the proxy is asked to show, not after display is
            // confirmed.
            invokeAdShown()
            ApplovinMediationProxy.showAd(interstitial)
        } else {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Applovin mediation ad not ready",
                ),
            )
        }
    }

    /**
     * Returns the live mutable map, so callers see entries written by later loads.
     */
    override fun getCallbackParameters(): Map<String, String> = parameters

    override fun getFilterContext(): AdapterFilterContext
        = adapterFilterContext {
            staticIntegration = true
            adapterIbaStatus = ApplovinIbaConfigurator.ibaStatus
            ibaAdapter = this@ApplovinMediationRewardedInterstitialAdapter.isIba
            providerNetworkName = this@ApplovinMediationRewardedInterstitialAdapter.creationContext.common.adNetworkName
            // Throws if the ad unit has no id.
            adUnitId = this@ApplovinMediationRewardedInterstitialAdapter.creationContext.common.adUnit.id!!
            storageCount = this@ApplovinMediationRewardedInterstitialAdapter.storageCount
            // At most one loaded ad of this adapter is counted as stored.
            storageCap = 1
        }

    /**
     * Holds the adapter through a WeakReference, so the listener does not keep it alive. Once the
     * adapter is collected, every callback does nothing.
     */
    class InterstitialListener(private val adapter: WeakReference<ApplovinMediationRewardedInterstitialAdapter>) :
        MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            logger().debug(
                "ApplovinMediation: Successfully loaded rewarded interstitial ad from ${ad.networkName} other data from this ad are following:  " +
                    "format - ${ad.format}  size - ${ad.size}  network placement - ${ad.networkPlacement}  placement - ${ad.placement}  creative id - " +
                    "${ad.creativeId}  ad review creative id - ${ad.adReviewCreativeId}  revenue - ${DoubleFormatting.parseRevenueString(ad.revenue)}" +
                    "  revenue precision - ${ad.revenuePrecision}  display name - ${ad.dspName}  display id - ${ad.dspId}",
            )
            adapter.get()?.apply {
                // Revenue is scaled by 1000; for example, 0.0025 gives a score of 2.5. Zero or
                // negative revenue gives a null score.
                score = (if (ad.revenue > 0.0) ad.revenue else null)?.times(1000)

                // Revenue details go both into the callback parameters and into the request
                // context used for tail mediation.
                parameters["revenuePartner"] = ad.networkName
                parameters["revenue"] = DoubleFormatting.parseRevenueString(ad.revenue)
                parameters["revenuePrecision"] = ad.revenuePrecision.toString()
                requestContext?.tailMediationPartner = ad.networkName
                requestContext?.tailMediationPricePrecision = ad.revenuePrecision
                requestContext?.tailMediationRevenue = DoubleFormatting.parseToHighPrecision(ad.revenue)
                requestContext?.tailMediationCreativeId = ad.creativeId
                requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(ad)

                // Called last, so the score, parameters and context are already filled when
                // listeners are notified.
                invokeAdLoaded()
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger().debug(
                "ApplovinMediation: Ad load for rewarded interstitial failed with ${error.message}." +
                    " Other data being:  error code - ${error.code}  mediated network error code - " +
                    "${error.mediatedNetworkErrorCode}  mediated network error message - ${error.mediatedNetworkErrorMessage}",
            )
            // Maps the MAX error code and message into the adapter's own load error.
            adapter.get()?.invokeAdLoadFailed(ApplovinMediationErrorMapper.mapError(error.code, error.message))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger().debug(
                "ApplovinMediation: Ad show for rewarded interstitial failed with ${error.message}",
            )
            // A display failure reported by the SDK becomes a show failure, separate from the
            // not-ready failure in showAd.
            adapter.get()?.invokeAdShowFailed(ApplovinMediationErrorMapper.mapShowError(error.code, error.message))
        }

        override fun onAdHidden(ad: MaxAd) {
            // Every hide is reported first as completed and then as dismissed with true, whether
            // or not the ad was watched to the end.
            adapter.get()?.invokeAdCompleted()
            adapter.get()?.invokeAdDismissed(true)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            // Signals actual display, which is separate from the invokeAdShown call made in showAd
            // before showing.
            adapter.get()?.invokeAdShownCallback()
        }
    }
}
