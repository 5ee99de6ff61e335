package com.elvelin.inventory.api

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.AdInfo

/**
 * Events of showing an ad. Expand/collapse (banners, MRECs) and reward (rewarded ads) concern only
 * some formats, so they do nothing unless overridden.
 */
interface O7AdsShowCallback {
    fun onAdWillShow(adInfo: AdInfo)

    fun onAdShown(adInfo: AdInfo, params: AdCallbackParams)

    fun onAdShowFailed(
        adInfo: AdInfo?,
        error: SiriusError,
        params: AdCallbackParams = AdCallbackParams(null, null),
    )

    fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams)

    fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams)

    fun onOfflineAdClicked(adUnits: AdUnits)

    fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams)

    fun onAdExpanded(adInfo: AdInfo, params: AdCallbackParams) {}

    fun onAdCollapsed(adInfo: AdInfo, params: AdCallbackParams) {}

    fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {}
}
