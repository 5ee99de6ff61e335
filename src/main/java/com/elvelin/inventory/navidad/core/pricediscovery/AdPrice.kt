/*
 * Small BigDecimal helpers: rawToEcpm shifts the decimal point three places (0.0025 becomes 2.5),
 * and toLogString renders values plainly, without exponent notation, for logs.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Extension method to convert bid price from the RTB to eCPM.
 */
fun BigDecimal.rawToEcpm() = this.movePointRight(3)


@Suppress("NOTHING_TO_INLINE")
inline fun BigDecimal?.toLogString(): String =
    this?.toPlainString() ?: "null"


@Suppress("NOTHING_TO_INLINE")
inline fun Iterable<BigDecimal>.toLogString(): String {
    return this.joinToString(prefix = "[", postfix = "]") { it.toPlainString() }
}
