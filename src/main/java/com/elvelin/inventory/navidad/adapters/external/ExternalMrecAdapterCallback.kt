/*
 * Relays every proxy event straight into an ExternalMrecAdapter, much like the banner adapter's
 * inline callback, except that loads go directly to invokeAdLoaded and bidder impressions and
 * rewards are ignored.
 */
package com.elvelin.inventory.navidad.adapters.external

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError

/**
 * Proxy callback that forwards events to an ExternalMrecAdapter
 */
class ExternalMrecAdapterCallback(private val adapter: ExternalMrecAdapter) : AdProviderProxyCallback {

    override fun adLoaded() = adapter.invokeAdLoaded()
    override fun adLoadFailed(error: AdRequestError) = adapter.invokeAdLoadFailed(error)
    override fun adShowFailed(error: AdShowError) = adapter.invokeAdShowFailed(error)
    override fun adClicked() = adapter.invokeAdClicked()
    override fun adShown() = adapter.invokeAdShown()
    override fun adShown(sequence: Int?) = adapter.invokeAdShown(sequence)
    override fun adImpression() = adapter.invokeAdShownCallback()
    override fun adBidderImpression() = Unit
    override fun adRewarded() = Unit
    override fun adClosed() = adapter.invokeAdDismissed(true)
    /**
     * Extra params live on the adapter's current request context; if it is null they are dropped,
     * and getAdditionalParams later returns null.
     */
    override fun saveAdditionalParams(params: Map<String, Any>) = adapter.requestContext?.let {
        it.extraParams = params
    } ?: Unit

    override fun getAdditionalParams() = adapter.requestContext?.extraParams

}
