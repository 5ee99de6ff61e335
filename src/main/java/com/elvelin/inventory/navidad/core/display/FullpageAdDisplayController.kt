package com.elvelin.inventory.navidad.core.display

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback

/** Shows the stored interstitial or rewarded ad of an ad unit. */
interface FullpageAdDisplayController {
    var adShowLifecycleListener: AdShowLifecycleListener?

    fun show(activity: Activity, callback: O7AdsShowCallback?)
}
