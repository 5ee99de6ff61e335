/*
 * Receives an adapter's lifecycle events (dispatch*, from the adapter itself; track*, from the
 * selection processors), reports them to telemetry and forwards them to the attached callbacks.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterProcessorLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import java.math.BigDecimal

/**
 * Dispatch and invoke methods take a BaseAdAdapter, while track methods take an AdAdapter.
 */
interface AdAdapterCallbackDispatcher {
    fun isAdLoaded(): Boolean

    fun resetDispatcher()

    fun dispatchAdRequested(adAdapter: BaseAdAdapter)

    fun dispatchAdRequestFiltered(adAdapter: BaseAdAdapter, adapterFilter: AdapterFilter)

    fun dispatchAdLoaded(adAdapter: BaseAdAdapter)

    fun dispatchAdLoadFailed(adAdapter: BaseAdAdapter, error: AdRequestError?)

    fun dispatchAdShown(adAdapter: BaseAdAdapter)

    fun dispatchAdShown(adAdapter: BaseAdAdapter, sequence: Int?)

    fun dispatchAdShownForCallback(adAdapter: BaseAdAdapter)

    /**
     * Both error forms are nullable, so a caller passes whichever it has, and an implementation
     * must cope with either or both being null.
     */
    fun dispatchAdShowFailed(adAdapter: BaseAdAdapter, error: AdShowError?, siriusError: SiriusError?)

    fun dispatchAdClicked(adAdapter: BaseAdAdapter)

    fun dispatchAdCompleted(adAdapter: BaseAdAdapter)

    fun dispatchAdDismissed(adAdapter: BaseAdAdapter)

    fun dispatchAdExpanded(adAdapter: BaseAdAdapter)

    fun dispatchAdCollapsed(adAdapter: BaseAdAdapter)

    fun cleanup()

    /**
     * Each of the three setters accepts null and matches one of the three callback interfaces:
     * load, show and processor load.
     */
    fun setAdAdapterLoadCallback(callback: AdAdapterLoadCallback?)

    fun setAdAdapterShowCallback(callback: AdAdapterShowCallback?)

    fun setAdAdapterProcessorLoadCallback(callback: AdAdapterProcessorLoadCallback?)

    fun invokeAdLoaded(adAdapter: BaseAdAdapter)

    /**
     * Unlike dispatchAdLoadFailed, the error here is required. This matches
     * AdAdapterProcessorLoadCallback.adLoadFailed, which takes a non-null AdRequestError.
     */
    fun invokeAdLoadFailed(adAdapter: BaseAdAdapter, error: AdRequestError)

    /**
     * The three floor price arguments default to null, so callers without floor pricing pass only
     * the adapter and params.
     */
    fun trackAdRequested(
        adAdapter: AdAdapter,
        params: AdAdapterCallbackDispatcherParams?,
        floorPriceEventData: Map<String, Any>? = null,
        floorPrice: BigDecimal? = null,
        externalFloorPrice: BigDecimal? = null,
    )

    fun trackAdLoaded(adAdapter: AdAdapter, params: AdAdapterCallbackDispatcherParams?)

    /**
     * The filter carries its own type and reason string. No params object is taken, unlike
     * trackAdLoaded and trackAdLoadFailed.
     */
    fun trackAdRequestFiltered(adAdapter: AdAdapter, adapterFilter: AdapterFilter)

    fun trackAdLoadFailed(adAdapter: AdAdapter, error: AdRequestError?, params: AdAdapterCallbackDispatcherParams?)

    /**
     * The hb-loader variants take no AdAdapterCallbackDispatcherParams. The loaded one takes a
     * plain string map instead, which may be null.
     */
    fun trackHbLoaderAdRequested(adAdapter: AdAdapter)

    fun trackHbLoaderAdRequestFiltered(adAdapter: AdAdapter, adapterFilter: AdapterFilter)

    fun trackHbLoaderAdLoaded(adAdapter: AdAdapter, params: Map<String, String>?)

    fun trackHbLoaderAdLoadFailed(adAdapter: AdAdapter, error: AdRequestError?)
}
