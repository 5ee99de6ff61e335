package com.elvelin.sirius.api

import android.app.Activity
import android.view.View

/**
 * An MREC (300x250) ad unit. The app puts [view] in its layout; show displays the loaded ad in it.
 * Events go to [listener] on the main thread.
 */
interface MrecAd {
    var listener: MrecAdListener?

    val view: View

    fun load(activity: Activity)

    fun show(activity: Activity)
}

interface MrecAdListener {
    fun onMrecAdLoaded(adInfo: AdInfo)

    fun onMrecAdLoadFailed(loadError: LoadError)

    fun onMrecAdShown(adInfo: AdInfo)

    fun onMrecAdShowFailed(adInfo: AdInfo?, showError: ShowError)

    fun onMrecAdClicked(adInfo: AdInfo)

    fun onMrecAdRevenue(adInfo: AdInfo)
}
