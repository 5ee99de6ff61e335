/*
 * Connects an AppLovin MAX rewarded ad to the inventory's rewarded adapter base class. loadAd sets
 * privacy and then starts a coroutine that waits for any pending mediation init, initializes
 * mediation with the placement's SDK key and loads the ad through the proxy. The proxy gets a
 * listener that holds the adapter only weakly. That listener turns MAX callbacks into the base
 * class's invoke calls. On load it also writes the score, callback parameters and tail mediation
 * data into the adapter and its request context. showAd reads the ad that the coroutine stores, so
 * it depends on loadAd having run first.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

internal class ApplovinMediationRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val applovinIbaConfigurator: ApplovinIbaConfigurator,
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    private val isIba: Boolean = creationContext.common.isIba
    private val placements = ApplovinPlacementData.makeFrom(creationContext.common.placements)
    /**
     * Filled by the listener's onAdLoaded and handed out as this same instance by
     * getCallbackParameters, so later writes show up for callers.
     */
    private val parameters: MutableMap<String, String> = mutableMapOf()
    /**
     * Stays null until the load coroutine assigns it; cleanupAdapter destroys whatever instance is
     * stored.
     */
    private var rewarded: MaxRewardedAd? = null

    override val disabled: AdAdapter.DisableReason?
        get() = when (appServices.privacyService.isChildDirected) {
            true -> AdAdapter.DisableReason.CHILD_DIRECTED
            else -> null
        }

    override fun cleanupAdapter() {
        rewarded?.destroy()
    }

    override fun loadAd(activity: Activity) {
        isMaxAdapter = true

        // The adjusted score is the score times the adjustment factor, with the factor defaulting
        // to 1.0; for example, score 2.0 and factor 0.8 log 1.6 before formatting.
        logger().debug(
            "ApplovinMediation: Score for rewarded ad -  | TM Adjusted score: ${requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it * (requestContext?.tailMediationAdjustmentFactor ?: 1.0)) }} | TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor} | TM Partner: ${requestContext?.tailMediationPartner} | TM Score: ${requestContext?.nonZeroTailMediationScore?.let { DoubleFormatting.parseToDefaultScale(it) }}"
        )

        // Runs before the coroutine starts, so privacy is set before mediation init and the ad
        // load.
        applovinIbaConfigurator.setApplovinPrivacy(appServices)

        taskExecutorService.scope.launch {
            // Suspends only when an init is pending; a null deferred skips the wait.
            ApplovinMediationProxy.waitForInitToFinish?.await()

            ApplovinMediationProxy.initializeMediation(
                ApplovinData.Init(
                    sdkKey = placements.sdkKey,
                    activity = activity,
                    isIba = isIba,
                    adNetworkName = adNetworkName,
                    appServices = appServices
                )
            )

            // The weak reference lets the adapter be collected while MAX still holds the listener;
            // after collection every callback does nothing.
            rewarded = ApplovinMediationProxy.loadRewarded(
                activity = activity,
                requestContext = requestContext,
                placement = placements,
                listener = RewardedListener(adapter = WeakReference(this@ApplovinMediationRewardedAdapter))
            ).apply {
                // Each paid impression event replaces the request context's revenue data with the
                // one mapped from that event.
                setRevenueListener { ad ->
                    requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(ad)
                }
            }
        }
    }

    override fun showAd(activity: Activity) {
        // Any result other than true is reported as AD_NOT_READY, with nothing shown.
        when (ApplovinMediationProxy.isAdReady(rewarded)) {
            true -> {
                // Shown is signalled before the SDK display call; onAdDisplayed later fires
                // invokeAdShownCallback on its own.
                invokeAdShown()
                ApplovinMediationProxy.showAd(rewarded)
            }
            else -> invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Applovin mediation ad not ready"))
        }
    }

    override fun getCallbackParameters(): MutableMap<String, String> {
        return parameters
    }

    override fun getFilterContext(): AdapterFilterContext = adapterFilterContext {
        staticIntegration = true
        adapterIbaStatus = ApplovinIbaConfigurator.ibaStatus
        ibaAdapter = isIba
        providerNetworkName = creationContext.common.adNetworkName
        // The ad unit id must be non-null here, or the non-null assertion throws.
        adUnitId = creationContext.common.adUnit.id!!
        // The qualified this picks the adapter's storage count instead of a builder property of
        // the same name.
        storageCount = this@ApplovinMediationRewardedAdapter.storageCount
        // At most one loaded ad is kept for this adapter.
        storageCap = 1
    }

    class RewardedListener(private val adapter: WeakReference<ApplovinMediationRewardedAdapter>) : MaxRewardedAdListener {

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Completion is tied to the reward event, not to the ad closing.
            adapter.get()?.invokeAdCompleted()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger().debug("ApplovinMediation: Ad load for rewarded failed with ${error.message}")
            adapter.get()?.invokeAdLoadFailed(ApplovinMediationErrorMapper.mapError(error.code, error.message))
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger().debug("ApplovinMediation: Ad load for rewarded failed with ${error.message}. Other data being:  error code - ${error.code}  mediated network error code - ${error.mediatedNetworkErrorCode}  mediated network error message - ${error.mediatedNetworkErrorMessage}")
            // Display errors go through the show-error mapping, while load errors go through
            // mapError.
            adapter.get()?.invokeAdShowFailed(ApplovinMediationErrorMapper.mapShowError(error.code, error.message))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.invokeAdShownCallback()
        }

        override fun onAdHidden(ad: MaxAd) {
            // Every dismissal is reported with true.
            adapter.get()?.invokeAdDismissed(true)
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdLoaded(ad: MaxAd) {
            logger().debug("ApplovinMediation: Successfully loaded rewarded ad from ${ad.networkName} other data from this ad are following:  format - ${ad.format}  size - ${ad.size}  network placement - ${ad.networkPlacement}  placement - ${ad.placement}  creative id - ${ad.creativeId}  ad review creative id - ${ad.adReviewCreativeId}  revenue - ${DoubleFormatting.parseRevenueString(ad.revenue)}  revenue precision - ${ad.revenuePrecision}  display name - ${ad.dspName}display id - ${ad.dspId}")
            // All writes happen only while the adapter is alive, and invokeAdLoaded comes last so
            // its listeners see the filled score, parameters and request context.
            adapter.get()?.let {
                // Only a positive revenue yields a score, scaled per thousand impressions
                it.score = ad.revenue.takeIf { revenue -> revenue > 0.0 }?.let { revenue -> revenue * 1000 }
                it.parameters["revenuePartner"] = ad.networkName
                // Callback parameters get the default revenue string, while the request context
                // below gets the high-precision form.
                it.parameters["revenue"] = DoubleFormatting.parseRevenueString(ad.revenue)
                it.parameters["revenuePrecision"] = ad.revenuePrecision.toString()
                // These tail mediation fields feed the score log in loadAd on the same request
                // context.
                it.requestContext?.tailMediationPartner = ad.networkName
                it.requestContext?.tailMediationPricePrecision = ad.revenuePrecision
                it.requestContext?.tailMediationRevenue = DoubleFormatting.parseToHighPrecision(ad.revenue)
                it.requestContext?.tailMediationCreativeId = ad.creativeId
                it.requestContext?.revenueData = ApplovinMediationProxy.mapImpressionToRevenueData(ad)
                it.invokeAdLoaded()
            }
        }
    }
}
