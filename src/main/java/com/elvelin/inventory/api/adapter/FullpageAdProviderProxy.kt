package com.elvelin.inventory.api.adapter

import android.app.Activity

/** A network proxy for full-screen ads (interstitial, rewarded). */
interface FullpageAdProviderProxy : AdProviderProxy {
    /** Shows the loaded ad over [activity]; its events go to the load's callback. */
    fun show(activity: Activity)
}
