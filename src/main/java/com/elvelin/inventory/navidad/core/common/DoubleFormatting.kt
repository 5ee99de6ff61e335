package com.elvelin.inventory.navidad.core.common

import java.math.BigDecimal
import java.math.RoundingMode

/** Decimal text of scores and revenues, rounded half-up, never in exponent notation. */
object DoubleFormatting {
    private const val DEFAULT_SCALE = 2
    private const val REVENUE_SCALE = 6
    private const val HIGH_PRECISION_SCALE = 10

    /** For logs of scores: 1.005 gives "1.01". */
    fun parseToDefaultScale(value: Double): String = format(value, DEFAULT_SCALE)

    /** For revenue parameters: 0.0000123456789 gives "0.000012". */
    fun parseRevenueString(value: Double): String = format(value, REVENUE_SCALE)

    /** For revenue kept with the request: 1.0E-7 gives "0.0000001000". */
    fun parseToHighPrecision(value: Double): String = format(value, HIGH_PRECISION_SCALE)

    private fun format(value: Double, scale: Int): String =
        BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString()
}
