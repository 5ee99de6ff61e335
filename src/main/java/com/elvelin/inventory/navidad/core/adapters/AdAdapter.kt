/*
 * The contract every ad adapter fulfils towards selection, storage and display: identity and
 * config values, the per-request state, the load/prepare/cleanup entry points and the data that
 * telemetry and callbacks read from it. BaseAdAdapter implements it for all networks.
 */
package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.sirius.api.AdInfo

interface AdAdapter {
    val creationContext: AdapterCreationContext
    val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
    val adProviderId: String
    val adNetworkName: String
    val adapterLoadTimeoutMillis: Long
    val storageLoadedStates: List<AdUnitResultStates>
    val storageLoadInvalidStates: List<AdUnitResultStates>

    var score: Double?
    var eventMetadata: EventMetadata?
    var isOfflineAd: Boolean
    var storageCount: Int
    var requestContext: RequestContext?
    var tailMediationAdjustmentFactor: Double?
    var adjustmentFactor: Double?

    /** The ad info reported to the app and to telemetry. */
    val adInfo: AdInfo

    /** Non-null when the adapter must not be used at all; the registry then drops it. */
    val disabled: DisableReason?
        get() = null

    fun getFilterContext(): AdapterFilterContext

    fun loadNewAd(adAdapterLoadCallback: AdAdapterLoadCallback?, activity: Activity, requestContext: RequestContext?)

    fun onAdTimeout(): Boolean

    fun getActiveAdapterFilter(requestContext: RequestContext): AdapterFilter?

    fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits): AdapterFilter?

    fun prepareNewAd(adAdapterLoadCallback: AdAdapterProcessorLoadCallback?, activity: Activity, requestContext: RequestContext)

    fun cleanup()

    fun getCallbackParameters(): Map<String, String>

    fun getAdapterParameters(): Map<String, Any?>

    fun configureHeaderBiddingPrivacy(activity: Activity)

    /** Why an adapter is disabled: [message] is logged, [filterReason] goes to telemetry. */
    enum class DisableReason(val message: String, val filterReason: String) {
        CHILD_DIRECTED("Ads of this network are not allowed for child-directed apps", "child-directed"),
    }
}

/** Full-screen adapters (interstitial, rewarded) that show themselves over an activity. */
interface FullpageAdAdapter : AdAdapter {
    fun showNewAd(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback)
}
