package com.elvelin.inventory.api.adapter

import android.app.Activity
import com.elvelin.inventory.api.core.LegislationData

/**
 * An outside ad network's side of an external adapter: it initializes the network's SDK and loads
 * ads, reporting through the [AdProviderProxyCallback] it is given.
 */
interface AdProviderProxy {
    /** Why the network may not be used now; null when it is enabled. */
    val disabled: DisableReason?

    /**
     * Initializes the network SDK (or reports it is already initialized) and reports the result
     * to [onStatus]; [applyLegislation] applies the legal settings of [data] to the SDK.
     */
    fun init(
        activity: Activity,
        data: LegislationData,
        onStatus: (InitStatus) -> Unit,
        applyLegislation: () -> Unit,
    )

    /** Loads an ad; the result goes to [callback]. */
    fun load(activity: Activity, callback: AdProviderProxyCallback)

    /** Releases what the loaded ad holds. */
    fun clean()
}
