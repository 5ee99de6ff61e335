/*
 * Declares optional hooks for ad show events. Every hook does nothing by default, except show
 * failure, which reports false to its onProcessed callback.
 */
package com.elvelin.inventory.navidad.core.display

import java.math.BigDecimal

interface AdShowLifecycleListener {
    fun onAdDisplayed(adProviderId: String) {}

    fun onAdDismissed(adProviderId: String) {}

    fun onAdShowFailed(adProviderId: String, onProcessed: (Boolean) -> Unit = {}) {
        onProcessed(false)
    }

    fun onFullpageAdShowRequested() {}

    fun onFullpageAdShown(adProviderId: String) {}

    fun onAdRevenue(adProviderId: String, revenue: BigDecimal) {}
}
