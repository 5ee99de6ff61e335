package com.elvelin.inventory.api.adapter

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.BannerAdSizes

/** A network proxy for banners. */
interface BannerAdProviderProxy : AdProviderProxy {
    /** The size the app asked for; set before the first load. */
    fun setupAdSize(adSize: A11BannerAdSize)

    /** The loaded banner's view, or null when none is loaded. */
    fun show(): View?

    /** The size of the loaded banner, or null to use the adapter's default. */
    fun getBannerSize(activity: Activity): BannerAdSizes?

    /** The largest size the network can fill on this screen. */
    fun getBannerMaxSize(activity: Activity): BannerAdSizes
}
