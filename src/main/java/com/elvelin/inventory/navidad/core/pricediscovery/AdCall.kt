/*
 * The ad calls the yield optimizer's cacher can make, and what price discovery learns from them.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * One configured ad call: [id] is the adapter (ad provider) it loads, [callType] how its price is
 * set, [maxAge] how long a loaded ad may stay cached, [loadTimeout] how long a load may take.
 */
data class AdCall(
    val id: String,
    val callType: AdCallType = AdCallType.Dynamic,
    val maxAge: Duration = DEFAULT_MAX_AGE,
    val loadTimeout: Duration = DEFAULT_LOAD_TIMEOUT,
    val outputExt: AdCallOutputExt? = null,
) {
    companion object {
        val DEFAULT_MAX_AGE: Duration = 30.minutes
        val DEFAULT_LOAD_TIMEOUT: Duration = 30.seconds
    }
}

sealed class AdCallType {
    /** The price is chosen by price discovery for every request. */
    object Dynamic : AdCallType() {
        override fun toString() = "Dynamic"
    }

    /** The call always requests at its own floor price. */
    data class Fixed(val floorPrice: BigDecimal) : AdCallType()
}

sealed class AdCallResult {
    /** Filled; [price] is the eCPM the ad paid, when known. */
    data class Fill(val price: BigDecimal?) : AdCallResult()

    object NoFill : AdCallResult() {
        override fun toString() = "NoFill"
    }
}

/** Network-specific output of an ad call. */
sealed class AdCallOutputExt {
    /** An upper price bound for the request, in micros. */
    data class AdMob(val ceil: Long?) : AdCallOutputExt()
}

/** Chooses the next ad call and its price, and learns from the results. */
interface PriceDiscovery {
    fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>?
    fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult)
    fun clearState()
    fun makeEventData(): Map<String, Any?>
}
