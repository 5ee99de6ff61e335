package com.elvelin.inventory.navidad.adapters.external

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter

/**
 * Relays a full-page or splash proxy's events into its adapter, as ExternalBannerAdapter.callback
 * does for banners: loads and bidder impressions through the adapter's hooks, rewards to
 * [onRewarded] (rewarded adapters complete the ad there).
 */
internal class ExternalProxyCallback(
    private val adapter: BaseAdAdapter,
    private val onLoaded: () -> Unit,
    private val onBidderImpression: () -> Unit,
    private val onRewarded: () -> Unit,
) : AdProviderProxyCallback {
    override fun adLoaded() = onLoaded()
    override fun adLoadFailed(error: AdRequestError) = adapter.invokeAdLoadFailed(error)
    override fun adShowFailed(error: AdShowError) = adapter.invokeAdShowFailed(error)
    override fun adClicked() = adapter.invokeAdClicked()
    override fun adShown() = adapter.invokeAdShown()
    override fun adShown(sequence: Int?) = adapter.invokeAdShown(sequence)
    override fun adImpression() = adapter.invokeAdShownCallback()
    override fun adBidderImpression() = onBidderImpression()
    override fun adRewarded() = onRewarded()
    override fun adClosed() = adapter.invokeAdDismissed(true)

    override fun saveAdditionalParams(params: Map<String, Any>) {
        adapter.requestContext?.extraParams = params
    }

    override fun getAdditionalParams() = adapter.requestContext?.extraParams
}
