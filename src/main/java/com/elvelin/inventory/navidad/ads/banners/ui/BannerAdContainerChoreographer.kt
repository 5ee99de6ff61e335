/*
 * The banner's container: like every ad container it shows an adapter's view in the host view, and
 * it can also show the current banner again (after a hide, or in a new host view) without asking
 * the adapter for its view a second time.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.logging.logger

class BannerAdContainerChoreographer :
    AdContainerChoreographer<BannerAdAdapter>({ adAdapter, callback -> adAdapter.getProviderAdView(callback) }) {

    fun setIsAdjustable(isAdjustable: Boolean) {
        this.isAdjustable = isAdjustable
    }

    /** Shows the current banner view again; nothing happens when no banner was displayed. */
    fun display(appServices: AppServices, adUnit: AdUnits, adAdapterShowCallback: AdAdapterShowCallback) {
        appServices.taskExecutorService.ensureMainThread()
        val view = adView ?: return logger().debug("$adUnit display() - no current banner")
        val host = hostView ?: return logger().debug("$adUnit display() - no host view")
        attach(host, view)
    }

    /**
     * A banner whose screen is closing cannot be shown again elsewhere, as its view belongs to
     * that screen, so hiding it then ends the current ad.
     */
    fun expireAdAfterHide(): Boolean = adView != null && !isAppContainerValid()
}
