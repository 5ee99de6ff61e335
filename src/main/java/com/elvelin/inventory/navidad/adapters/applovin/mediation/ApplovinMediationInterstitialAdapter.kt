/*
 * Loads and shows AppLovin MAX interstitials through ApplovinMediationProxy for the mediation
 * layer. loadAd applies privacy settings, then on the task scope waits for any pending SDK init,
 * initializes mediation and starts a load. The load's MaxAdListener reports back through a weak
 * reference. When the load succeeds, the listener records revenue into the callback parameters,
 * score and request context before signalling loaded, and showAd later checks the stored ad's
 * readiness. The interstitial field, parameters map and score are state shared between the
 * coroutine, the listener and showAd.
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
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.SampleAdapterFilterContext
import com.elvelin.inventory.navidad.core.common.DoubleFormatting
import com.elvelin.inventory.navidad.logging.logger
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class ApplovinMediationInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator,
) : InterstitialBaseAdAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
) {

    private val isIba = creationContext.common.isIba
    private var interstitial: MaxInterstitialAd? = null
    /**
     * Parsed once at construction; its sdkKey feeds mediation init, and the whole object is passed
     * to each load.
     */
    private val placements = ApplovinPlacementData.makeFrom(creationContext.common.placements)
    /**
     * Filled by the listener on a successful load and returned as-is by getCallbackParameters, so
     * it stays empty until then and later loads overwrite the same keys.
     */
    private val parameters = mutableMapOf<String, String>()

    /**
     * Declares a static integration with a storage cap of 1, taking the IBA status from the shared
     * configurator object rather than the injected instance.
     */
    override fun getFilterContext(): SampleAdapterFilterContext
        = SampleAdapterFilterContext.Builder()
            .isStaticIntegration(true)
            .adapterIbaStatus(ApplovinIbaConfigurator.ibaStatus)
            .isIbaAdapter(isIba)
            .networkName(adNetworkName)
            .adUnit(creationContext.common.adUnit.id)
            .storageCount(storageCount)
            .storageCap(1)
            .build()

    override fun getCallbackParameters(): Map<String, String>
        = parameters

    /**
     * Only an explicit true disables the adapter; a false or unknown (null) child-directed flag
     * leaves it enabled.
     */
    override val disabled: AdAdapter.DisableReason?
        get() = if (appServices.privacyService.isChildDirected == true)
            AdAdapter.DisableReason.CHILD_DIRECTED
        else
            null

    /**
     * Destroys the MAX ad if the load coroutine has stored one; otherwise nothing happens.
     */
    override fun cleanupAdapter() {
        interstitial?.destroy()
    }

    override fun loadAd(activity: Activity) {
        isMaxAdapter = true
        logger().debug(
            "ApplovinMediation: Score for interstitial ad" +
                    " - " +
                    " | TM Adjusted score: " +
                    requestContext?.nonZeroTailMediationScore?.let {
                        // The adjusted score is the tail-mediation score times the adjustment
                        // factor, with the factor defaulting to 1.0: score 2.0 with factor 0.8
                        // logs 1.6, and with no factor it logs 2.0.
                        DoubleFormatting.parseToDefaultScale(it * (requestContext?.tailMediationAdjustmentFactor ?: 1.0))
                    } +
                    " | TM Adjustment factor: " +
                    requestContext?.tailMediationAdjustmentFactor +
                    " | TM Partner: " +
                    requestContext?.tailMediationPartner +
                    " | TM Score: " +
                    requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it) }
        )
        // Privacy is set synchronously before the coroutine starts, so it is in place before init
        // and load run.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)
        taskExecutorService.scope.launch {
            // Suspends until an in-flight init completes; if no deferred exists, the wait is
            // skipped.
            ApplovinMediationProxy.waitForInitToFinish?.await()
            // Initialize the Mediation SDK
            ApplovinMediationProxy.initializeMediation(
                ApplovinData.Init(
                    placements.sdkKey,
                    activity,
                    isIba,
                    adNetworkName,
                    appServices,
                )
            )
            // The listener holds the adapter weakly, so SDK callbacks do not keep a discarded
            // adapter alive and become no-ops once it is collected.
            val ad = ApplovinMediationProxy.loadInterstitial(
                activity,
                requestContext,
                placements,
                InterstitialListener(WeakReference(this@ApplovinMediationInterstitialAdapter)),
            )
            // Impression revenue replaces the revenueData that was set at load time.
            ad.setRevenueListener {
                requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(it)
            }
            // Assigned only after loadInterstitial returns, so showAd or cleanupAdapter called
            // earlier see null.
            interstitial = ad
        }
    }

    override fun showAd(activity: Activity) {
        // Comparing with true treats a null readiness result as not ready, which reports
        // AD_NOT_READY.
        if (ApplovinMediationProxy.isAdReady(interstitial) == true) {
            // invokeAdShown fires before the SDK show call; onAdDisplayed later sends the separate
            // invokeAdShownCallback.
            invokeAdShown()
            ApplovinMediationProxy.showAd(interstitial)
        } else {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Applovin mediation ad not ready"
                )
            )
        }
    }

    class InterstitialListener(private val adapter: WeakReference<ApplovinMediationInterstitialAdapter>) :
        MaxAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            logger().debug(
                "ApplovinMediation: Successfully loaded interstitial ad from ${ad.networkName} other data from this ad are following:  format - ${ad.format}  size - ${ad.size}  network placement - ${ad.networkPlacement}  placement - ${ad.placement}  creative id - ${ad.creativeId}  ad review creative id - ${ad.adReviewCreativeId}  revenue - ${DoubleFormatting.parseRevenueString(ad.revenue)}  revenue precision - ${ad.revenuePrecision}  display name - ${ad.dspName}display id - ${ad.dspId}"
            )
            adapter.get()?.apply {
                // Revenue is per impression, so multiplying by 1000 gives a per-mille score:
                // 0.0025 becomes 2.5, and zero or negative revenue leaves score null.
                score = if (ad.revenue > 0) ad.revenue * 1000 else null
                parameters["revenuePartner"] = ad.networkName

                parameters["revenue"] = DoubleFormatting.parseRevenueString(ad.revenue)
                parameters["revenuePrecision"] = ad.revenuePrecision.toString()

                // Copies the winning network, precision, high-precision revenue and creative id
                // into the request context.
                this.requestContext?.tailMediationPartner = ad.networkName
                this.requestContext?.tailMediationPricePrecision = ad.revenuePrecision
                this.requestContext?.tailMediationRevenue = DoubleFormatting.parseToHighPrecision(ad.revenue)
                this.requestContext?.tailMediationCreativeId = ad.creativeId

                this.requestContext?.revenueData =
                    ApplovinMediationProxy.mapImpressionToRevenueData(ad)

                // Signalled last, so callers see score, parameters and revenue data already set.
                invokeAdLoaded()
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger().debug(
                "ApplovinMediation: Ad load for interstitial failed with ${error.message}. Other data being:  error code - ${error.code}  mediated network error code - ${error.mediatedNetworkErrorCode}  mediated network error message - ${error.mediatedNetworkErrorMessage}"
            )
            // MAX error codes are translated into the adapter's load errors; if the adapter is
            // gone, the error is dropped.
            adapter.get()?.invokeAdLoadFailed(
                ApplovinMediationErrorMapper.mapError(
                    error.code,
                    error.message
                )
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger().debug("ApplovinMediation: Ad show for interstitial failed with ${error.message}")
            adapter.get()?.invokeAdShowFailed(
                ApplovinMediationErrorMapper.mapShowError(
                    error.code,
                    error.message
                )
            )
        }

        override fun onAdHidden(ad: MaxAd) {
            // Dismissal is always reported with true.
            adapter.get()?.invokeAdDismissed(true)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.invokeAdShownCallback()
        }
    }
}
