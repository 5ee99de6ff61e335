package com.elvelin.inventory.navidad.adapters.external

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.core.selection.RequestContext

/**
 * A callback class used as an interface to receive ad event callbacks from
 * and propagate them to the internal abstraction [ExternalNativeAdapter].
 *
 * @param adapter An instance of [ExternalNativeAdapter] to which the
 * callbacks are propagated.
 *
 * @see AdProviderProxyCallback
 */
internal class ExternalNativeAdapterCallback (
    private val adapter: ExternalNativeAdapter
): AdProviderProxyCallback {
    /**
     * Invoked when the ad has been successfully loaded by the client ad interface.
     * Delegates specific processing to the [adapter] by invoking its [ExternalNativeAdapter.invokeAdLoaded] callback handler.
     */
    override fun adLoaded() {
        adapter.invokeAdLoaded()
    }

    /**
     * Invoked when the ad fails to load and indicates the reason in an
     * [AdRequestError]. Delegates specific processing to the [adapter] by
     * invoking its [ExternalNativeAdapter.invokeAdLoadFailed]
     */
    override fun adLoadFailed(error: AdRequestError) {
        adapter.invokeAdLoadFailed(error)
    }

    /**
     * Invoked when the ad fails to show and indicates the reason in an
     * [AdShowError]. Delegates specific processing to the
     * [adapter] by invoking its
     * [ExternalNativeAdapter.invokeAdShowFailed] callback.
     */
    override fun adShowFailed(error: AdShowError) {
        adapter.invokeAdShowFailed(error)
    }

    /**
     *  Invoked when the ad has been clicked. Delegates
     *  specific processing to the [adapter] by invoking its
     *  [ExternalNativeAdapter.invokeAdClicked] callback.
     */
    override fun adClicked() {
        adapter.invokeAdClicked()
    }

    /**
     * Invoked when the ad has been shown on the screen and it's visible.
     * Delegates specific processing to the [adapter] by invoking its
     * [ExternalNativeAdapter.invokeAdShown] callback.
     */
    override fun adShown() {
        adapter.invokeAdShown()
    }

    /**
     * Forwards the sequence unchanged, including null, to the adapter's sequence-aware shown
     * handler.
     */
    override fun adShown(sequence: Int?) {
        adapter.invokeAdShown(sequence)
    }

    /**
     * Invoked when the ad has been recorded as an impression to the ad
     * network. Delegates specific processing to the [adapter] by invoking
     * its [ExternalNativeAdapter.invokeAdShownCallback]
     * callback.
     */
    override fun adImpression() {
        adapter.invokeAdShownCallback()
    }

    /**
     * Invoked when the ad is closed. Delegates specific processing to the [adapter]
     * by invoking its [ExternalNativeAdapter.invokeAdDismissed]
     * callback with `true`.
     */
    override fun adClosed() {
        // External close reports dismissal with true; the RTB banner adapter's render-close path
        // passes false instead.
        adapter.invokeAdDismissed(true)
    }

    override fun adRewarded() {
        // Unused
    }

    override fun adBidderImpression() {
        // Unused
    }

    /**
     * Stores the passed additional params as the [RequestContext.extraParams] of the adapter's [RequestContext].
     */
    override fun saveAdditionalParams(params: Map<String, Any>) {
        // Without a request context the params are dropped.
        adapter.requestContext?.extraParams = params
    }

    override fun getAdditionalParams(): Map<String, Any?>? {
        // Returns null both when there is no request context and when no extra params were saved.
        return adapter.requestContext?.extraParams
    }
}
