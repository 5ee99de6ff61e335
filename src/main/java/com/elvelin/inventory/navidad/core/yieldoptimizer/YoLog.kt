/*
 * Logging and small helpers of the yield optimizer: its log, the random fuzz of timers, log
 * strings of durations, and the publisher's floor price from custom parameters.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.felis.base.logger.`internal`
import java.math.BigDecimal
import java.util.Random
import kotlin.math.exp
import kotlin.math.ln
import kotlin.time.Duration
import kotlin.time.DurationUnit
import timber.log.Timber

/** The yield optimizer's log (internal log, tag "yo"). */
object YoLog {
    fun d(tag: String, msg: String) = Timber.`internal`("yo").d("[$tag] $msg")
    fun e(tag: String, msg: String) = Timber.`internal`("yo").e("[$tag] $msg")
}

object Fuzzer {
    private val random = Random()

    /**
     * A log-normal draw around [value] (median [value], log-space deviation [sigma]), kept within
     * ±[maxFuzzPercent] of [value].
     */
    fun logNormal(value: Double, sigma: Double, maxFuzzPercent: Double): Double {
        if (value <= 0.0 || sigma <= 0.0) return value
        val drawn = exp(ln(value) + sigma * random.nextGaussian())
        return drawn.coerceIn(value * (1.0 - maxFuzzPercent), value * (1.0 + maxFuzzPercent))
    }
}

/** Whole seconds, e.g. "5s"; null as "null". */
fun Duration?.toLogString(): String = this?.let { "${it.inWholeSeconds}s" } ?: "null"

/** Seconds with milliseconds, e.g. "5.250s". */
fun Duration.toPreciseLogString(): String = "%.3fs".format(java.util.Locale.US, toDouble(DurationUnit.SECONDS))

/** Custom parameter key of the publisher's floor price (eCPM). */
const val FLOOR_PRICE_PARAMETER = "floorPrice"

/** The publisher's floor price from the custom parameters: a number or a numeric string, else null. */
fun getFloorPrice(customParameters: Map<String, Any>?): BigDecimal? =
    when (val value = customParameters?.get(FLOOR_PRICE_PARAMETER)) {
        is BigDecimal -> value
        is Number -> value.toString().toBigDecimalOrNull()
        is String -> value.toBigDecimalOrNull()
        else -> null
    }

@JvmName("getFloorPriceExt")
fun Map<String, Any>?.getFloorPrice(): BigDecimal? = getFloorPrice(this)
