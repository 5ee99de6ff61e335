package com.elvelin.inventory.api.core

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.RewardedAd

/**
 * An ad unit of one format: the public ad type plus the internal entry points that report to an
 * [O7AdsLoadCallback] / [O7AdsShowCallback] instead of the public listener.
 */
interface AdType {
    val adUnit: AdUnits

    /** Publisher parameters of the next load (e.g. a floor price). */
    var customParameters: Map<String, Any>?

    fun load(activity: Activity)

    fun show(activity: Activity)

    suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)

    interface Banner : AdType, BannerAd {
        fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback)

        suspend fun preloadBanners(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)

        fun hide()
    }

    interface Interstitial : AdType, InterstitialAd {
        fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }

    interface Rewarded : AdType, RewardedAd {
        fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }

    interface Mrec : AdType, MrecAd {
        fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }
}
