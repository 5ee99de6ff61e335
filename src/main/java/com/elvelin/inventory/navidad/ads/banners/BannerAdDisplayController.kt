package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener

interface BannerAdDisplayController {
    var adShowLifecycleListener: AdShowLifecycleListener?

    /** Whether the banner moves on to the next loaded ad when its time is up. */
    var autoLoad: Boolean

    fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback?)

    fun hide()
}
