/*
 * A loaded ad kept in an ad unit's storage, and the states it moves through from loaded to gone.
 */
package com.elvelin.inventory.navidad.core.storage

import com.elvelin.inventory.navidad.core.adapters.AdAdapter

enum class AdUnitResultStates {
    /** Loaded and not shown yet. */
    READY,
    DISPLAYED,
    /** Shown long enough that the next ad should be prepared (banners, MREC after a click). */
    ENDING,
    COMPLETED,
    /** Used up or failed; the storage drops it. */
    EXPIRED,
}

open class AdUnitResult(open val adAdapter: AdAdapter) {
    /** Told once, when the result stops being READY (shown or expired): its ad is consumed. */
    internal var onConsumed: (() -> Unit)? = null

    @Volatile
    var state: AdUnitResultStates = AdUnitResultStates.READY
        set(value) {
            field = value
            if (value != AdUnitResultStates.READY) {
                onConsumed?.also { onConsumed = null }?.invoke()
            }
        }
}
