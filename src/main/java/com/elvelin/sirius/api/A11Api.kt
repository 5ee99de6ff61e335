package com.elvelin.sirius.api

import android.app.Activity
import android.app.Application

/** The public entry points of the ad SDK. */
interface A11Api {
    /** Privacy settings; child-directed must be set before init. */
    val privacy: Privacy

    /** Signals the publisher has about the user. */
    val publisherProvidedSignals: PublisherProvidedSignals

    /** Initializes the SDK; the inventory config is fetched from the first reachable of [hostUrls] (HTTPS). */
    fun init(application: Application, appKey: String, hostUrls: List<String>)

    /** Initializes the SDK with the inventory config given as JSON, with no config fetch. */
    fun init(application: Application, appKey: String, staticConfig: String)

    /** [logger] gets the SDK's log lines. */
    fun addLogger(logger: Logger)

    fun removeLogger(logger: Logger)

    /** Opens the debug menu when the debug module is in the app. */
    fun launchDebugMenu(activity: Activity)

    /** Asks networks for test ads; must be set before init. */
    fun setTestAds(enabled: Boolean)

    /** The ad units; available after init. */
    fun getInterstitialAd(adUnitId: String): InterstitialAd

    fun getRewardedAd(adUnitId: String): RewardedAd

    fun getBannerAd(adUnitId: String): BannerAd

    fun getMrecAd(adUnitId: String): MrecAd
}
