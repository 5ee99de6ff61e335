package com.elvelin.sirius.api

import java.math.BigDecimal

/**
 * The ad of an event: the SDK adapter that served it ([sdkAdapter], the ad provider id), the ad
 * network behind it, the revenue partner when one is known, and what the impression is worth.
 */
data class AdInfo(
    val sdkAdapter: String,
    val adNetworkName: String,
    val partner: String?,
    val adImpressionValue: AdImpressionValue?,
)

/** The value of one impression in [currency] (null when the network gives none). */
data class AdImpressionValue(
    val valuationMethod: ValuationMethod,
    val value: BigDecimal,
    val currency: String?,
)

/** How an impression value was obtained. */
enum class ValuationMethod {
    /** The exact price, e.g. a won bid. */
    PRECISE,

    /** The network's estimate. */
    ESTIMATED,

    /** A price the publisher configured. */
    PROVIDED,

    UNKNOWN,
}
