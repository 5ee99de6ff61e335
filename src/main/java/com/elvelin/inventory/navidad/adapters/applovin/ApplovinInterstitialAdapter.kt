/*
 * Bridges AppLovin interstitial listener events to the base adapter's invoke callbacks. loadAd
 * applies privacy settings, waits for ApplovinInit, and then asks ApplovinProxy to load with this
 * adapter as the listener. adReceived stores the ad, and showAd shows that stored ad. adDisplayed,
 * adHidden, a load failure and cleanup all clear it, so a loaded ad is offered for display once.
 * The stored ad is shared between SDK listener callbacks and showAd, and most accesses lock on
 * this.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

import timber.log.Timber

/**
 * The Applovin interstitial adapter for our ad sdk.
 */
class ApplovinInterstitialAdapter(
  creationContext: AdapterCreationContext,
  appServices: AppServices,
  adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
  private val applovinIbaConfigurator: ApplovinIbaConfigurator
) : InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
  AppLovinAdLoadListener,
  AppLovinAdDisplayListener,
  AppLovinAdClickListener,
  AppLovinAdVideoPlaybackListener {

  /**
   * Null means no ad is ready.
   */
  private var appLovinAd: AppLovinAd? = null

  /**
   * Supplies the sdkKey and zoneId that loadAd needs.
   */
  private val adapterPlacements =
    ApplovinPlacementData.makeFrom(creationContext.common.placements)

  private val errorMapper = ApplovinErrorMapper()

  override fun loadAd(activity: Activity) {
    log("loadAd() - Entry")

    // Set the IBA privacy parameters.
    applovinIbaConfigurator.setApplovinPrivacy(appServices = appServices)

    // The load request runs in the initialization callback on the main thread. It may run after
    // loadAd has already logged Exit.
    ApplovinInit.initialize(
      context = activity.applicationContext,
      sdkKey = adapterPlacements.sdkKey,
      isDevMode = appServices.developmentModeService.isDevMode,
      testAds = appServices.developmentModeService.showTestAds
    ) {
      // Passing this as the listener routes results to adReceived or failedToReceiveAd.
      ApplovinProxy.loadInterstitialAd(
        context = activity,
        zoneId = adapterPlacements.zoneId,
        callbackListeners = this
      )
    }

    log("loadAd() - Exit")
  }

  override fun showAd(activity: Activity) {
    log("showAd() - Entry")

    // With no stored ad, AD_NOT_READY is reported and the proxy is never called.
    synchronized(this) {
      if (appLovinAd == null) {
        invokeAdShowFailed(
          AdShowError(
            adAdapterShowErrors = AdAdapterShowErrors.AD_NOT_READY,
            errorMessage = "Applovin not ready to show interstitial ad."
          )
        )

        log("showAd() - Exit")

        return
      }
    }

    // A false result is reported below as an OTHER show failure. A true result invokes
    // invokeAdShown, which is separate from invokeAdShownCallback in adDisplayed.
    val shown =
      ApplovinProxy.showInterstitialAd(
        activity,
        appLovinAd,
        this as AppLovinAdDisplayListener,
        this as AppLovinAdLoadListener,
        this as AppLovinAdClickListener,
        this as AppLovinAdVideoPlaybackListener
      )

    if (shown) {
      invokeAdShown()
    } else {
      log("AppLovinAd is null")
      invokeAdShowFailed(
        AdShowError(
          adAdapterShowErrors = AdAdapterShowErrors.OTHER,
          errorMessage = "Applovin interstital ad not set."
        )
      )
    }

    log("showAd() - Exit")
  }

  /**
   * Only an explicit true from privacyService disables the adapter. A null or false value leaves
   * it enabled.
   */
  override val disabled: AdAdapter.DisableReason? get() {
    if (appServices.privacyService.isChildDirected == true) {
      return AdAdapter.DisableReason.CHILD_DIRECTED
    }
    return null
  }

  override fun cleanupAdapter() {
    log("cleanupAdapter() - Invoked")
    // After cleanup, showAd reports AD_NOT_READY until another ad is received.
    appLovinAd = null
  }

  override fun adReceived(ad: AppLovinAd) {
    log("adReceived() - Invoked")

    // Stored before invokeAdLoaded, so a showAd triggered by the loaded callback finds the ad.
    synchronized(this) { appLovinAd = ad }

    invokeAdLoaded()
  }

  /**
   * The integer code is passed to errorMapper as a string. Clearing the ad makes a stale earlier
   * ad unshowable.
   */
  override fun failedToReceiveAd(errorCode: Int) {
    log("failedToReceiveAd() - Invoked")

    synchronized(this) { appLovinAd = null }

    invokeAdLoadFailed(
      errorMapper.mapError(errorCode.toString(), "Failed to receive ad.")
    )
  }

  /**
   * Playback events are only logged and do not reach the base adapter.
   */
  override fun videoPlaybackBegan(ad: AppLovinAd) {
    log("videoPlaybackBegan() - Invoked")
  }

  override fun videoPlaybackEnded(
    ad: AppLovinAd,
    percentViewed: Double,
    fullyWatched: Boolean
  ) {
    log("videoPlaybackEnded() - Invoked")
  }

  override fun adClicked(ad: AppLovinAd) {
    log("adClicked() - Invoked")
    invokeAdClicked()
  }

  /**
   * Clearing the ad after display means repeated showAd calls report AD_NOT_READY until the next
   * load.
   */
  override fun adDisplayed(ad: AppLovinAd) {
    log("adDisplayed() - Invoked")
    invokeAdShownCallback()

    synchronized(this) { appLovinAd = null }
  }

  override fun adHidden(ad: AppLovinAd) {
    log("adHidden() - Invoked")

    synchronized(this) { appLovinAd = null }

    // The hidden ad is done, so the adapter is cleaned up.
    invokeAdDismissed(shouldCleanup = true)
  }

  private fun log(msg: String) {
    Timber.internal("applovin").d("[ApplovinInterstitialAdapter] $msg")
  }
}
