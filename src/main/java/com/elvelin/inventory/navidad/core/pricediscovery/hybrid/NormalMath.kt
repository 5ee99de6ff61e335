package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln as log
import kotlin.math.sqrt

/**
 * Pure Kotlin numerical helpers for the standard normal distribution.
 *
 * - [erfc]: Cody's piecewise rational approximations.
 * - [ppf]: Acklam approximation refined by one Halley step.
 * - [cdf]: derived from [erfc].
 * - [logCdf]: log-domain CDF.
 */
internal object NormalMath {

    // ─── Linear interpolation ─────────────────────────────────────────────────

    /**
     * Evenly spaced samples from [start] to [end], inclusive of both endpoints.
     */
    fun linspace(start: Double, end: Double, n: Int): List<Double> {
        // n == 1 would divide by zero in step below, and n == 0 yields an empty list. Example:
        // linspace(0.0, 1.0, 5) gives 0.0, 0.25, 0.5, 0.75, 1.0. The last point is start + (n - 1)
        // * step and can differ from end by rounding.
        if (n == 1) return listOf(start)
        val step = (end - start) / (n - 1)
        return List(n) { start + it * step }
    }

    // ─── Standard normal CDF ──────────────────────────────────────────────────

    /**
     * Standard normal CDF `Φ(z)`, computed from the complementary error
     * function for accuracy in the tails.
     */
    fun cdf(z: Double): Double {
        // These guards are needed because erfc of an infinite argument computes inf - inf in del
        // and would return NaN.
        if (z == Double.NEGATIVE_INFINITY) return 0.0
        if (z == Double.POSITIVE_INFINITY) return 1.0
        return 0.5 * erfc(-z / SQRT_2)
    }

    /**
     * Log of the standard normal CDF: `log Φ(z)`.
     *
     * Computed as `log(0.5) + log(erfc(-z / √2))`.
     */
    fun logCdf(z: Double): Double {
        // Same guards as cdf: erfc of an infinite argument would give NaN.
        if (z == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY
        if (z == Double.POSITIVE_INFINITY) return 0.0
        return log(0.5) + log(erfc(-z / SQRT_2))
    }

    /**
     * Inverse CDF `Φ⁻¹(p)`.
     *
     * Acklam rational approximation, then a single corrective Halley step.
     *
     * @param p must satisfy `0 < p < 1`.
     */
    fun ppf(p: Double): Double {
        // A p of 0 or 1 would make log(p) or log(1 - p) infinite in the tail branches.
        require(p > 0.0 && p < 1.0) { "p must be in (0, 1), got $p" }

        val initial = when {
            // The breakpoints are symmetric (0.97575 = 1 - 0.02425). The upper tail reuses the
            // lower-tail coefficients on 1 - p with the sign flipped.
            p < 0.02425 -> {
                val q = sqrt(-2.0 * log(p))
                (((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5]) /
                    ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1.0)
            }
            p <= 0.97575 -> {
                val q = p - 0.5
                val r = q * q
                (((((A[0] * r + A[1]) * r + A[2]) * r + A[3]) * r + A[4]) * r + A[5]) * q /
                    (((((B[0] * r + B[1]) * r + B[2]) * r + B[3]) * r + B[4]) * r + 1.0)
            }
            else -> {
                val q = sqrt(-2.0 * log(1.0 - p))
                -((((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])) /
                    ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1.0)
            }
        }

        // One Halley step: x_{n+1} = x_n - f(x_n) / (f'(x_n) - f(x_n) * f''(x_n) / (2 * f'(x_n)))
        // With f(x) = Φ(x) - p, f'(x) = φ(x), f''(x) = -x * φ(x).
        val e = cdf(initial) - p
        val u = e * SQRT_2PI * exp(initial * initial / 2.0)   // = e / φ(initial)
        // Dividing the Halley formula through by φ, with f''/f' = -x, gives x - u / (1 + x * u /
        // 2), where u = f / f'.
        return initial - u / (1.0 + initial * u / 2.0)
    }

    // ─── Complementary error function (Cody) ──────────────────────────────────

    /**
     * `erfc(x) = 1 - erf(x)`, computed with Cody's piecewise rational approximations,
     * avoiding the cancellation that the naive `1 - erf(x)` would suffer for large `x`.
     */
    fun erfc(x: Double): Double {
        val ax = abs(x)
        // Below this bound erf's series is used and the result is 1 - erf(x) directly; the large-x
        // cancellation does not arise yet.
        if (ax <= 0.46875) {
            // For tiny ax, x² is dropped as negligible against the constant terms.
            val y = if (ax > 1.11E-16) ax * ax else 0.0
            var xNum = ERF_A[4] * y
            var xDen = y
            for (i in 0..2) {
                xNum = (xNum + ERF_A[i]) * y
                xDen = (xDen + ERF_B[i]) * y
            }
            // The sign of x is already carried by the rational term.
            return 1.0 - x * (xNum + ERF_A[3]) / (xDen + ERF_B[3])
        }
        // The middle range uses a rational in ax. Beyond 4 the expansion is in 1 / ax².
        val raw: Double = if (ax <= 4.0) {
            var xNum = ERFC_C[8] * ax
            var xDen = ax
            for (i in 0..6) {
                xNum = (xNum + ERFC_C[i]) * ax
                xDen = (xDen + ERFC_D[i]) * ax
            }
            (xNum + ERFC_C[7]) / (xDen + ERFC_D[7])
        } else {
            val y = 1.0 / (ax * ax)
            var xNum = ERFC_P[5] * y
            var xDen = y
            for (i in 0..3) {
                xNum = (xNum + ERFC_P[i]) * y
                xDen = (xDen + ERFC_Q[i]) * y
            }
            (ONE_OVER_SQRT_PI - y * (xNum + ERFC_P[4]) / (xDen + ERFC_Q[4])) / ax
        }
        // exp(-ax²) split into two factors to limit rounding error.
        val z = floor(ax * 16.0) / 16.0
        // ax² = z² + del exactly in real arithmetic, with z being ax truncated to a multiple of
        // 1/16. Example: ax = 1.3 gives z = 1.25 and del = 0.05 * 2.55 = 0.1275, so z² + del =
        // 1.69.
        val del = (ax - z) * (ax + z)
        val result = exp(-z * z) * exp(-del) * raw
        // Reflection erfc(-x) = 2 - erfc(x). For large ax the product underflows to 0, giving 0 or
        // 2.
        if (x < 0.0) return 2.0 - result
        return result
    }

    // ─── EMA helper ───────────────────────────────────────────────────────────

    /** Smoothed streaming estimate (`alpha * sample + (1 - alpha) * current`). */
    fun ema(current: Double, sample: Double, alpha: Double): Double = alpha * sample + (1.0 - alpha) * current

    /** Standard normal log PDF `log φ(z) = -0.5 * log(2π) - 0.5 * z²`. */
    fun logPdf(z: Double): Double = -LN_SQRT_2PI - 0.5 * z * z

    // ─── Constants ────────────────────────────────────────────────────────────

    private const val SQRT_2 = 1.4142135623730951
    private const val SQRT_2PI = 2.5066282746310002
    private const val LN_SQRT_2PI = 0.9189385332046727  // ln(√(2π))
    private const val ONE_OVER_SQRT_PI = 0.5641895835477563

    // Acklam PPF coefficients.
    private val A = doubleArrayOf(
        -39.69683028665376, 220.9460984245205,
        -275.9285104469687, 138.357751867269,
        -30.66479806614716, 2.506628277459239
    )
    private val B = doubleArrayOf(
        -54.47609879822406, 161.5858368580409,
        -155.6989798598866, 66.80131188771972,
        -13.28068155288572
    )
    private val C = doubleArrayOf(
        -0.007784894002430293, -0.3223964580411365,
        -2.400758277161838, -2.549732539343734,
         4.374664141464968,  2.938163982698783
    )
    private val D = doubleArrayOf(
        0.007784695709041462, 0.3224671290700398,
        2.445134137142996, 3.754408661907416
    )

    // Cody erfc coefficients.
    private val ERF_A: DoubleArray = doubleArrayOf(
        3.1611237438705655,
        113.86415415105016,
        377.485237685302,
        3209.3775891384694,
        0.18577770618460315
    )
    private val ERF_B: DoubleArray = doubleArrayOf(
        23.601290952344122,
        244.02463793444417,
        1282.6165260773723,
        2844.236833439171
    )
    private val ERFC_C: DoubleArray = doubleArrayOf(
        0.5641884969886701,
        8.883149794388377,
        66.11919063714163,
        298.6351381974001,
        881.952221241769,
        1712.0476126340707,
        2051.0783778260716,
        1230.3393547979972,
        2.1531153547440383e-08
    )
    private val ERFC_D: DoubleArray = doubleArrayOf(
        15.744926110709835,
        117.6939508913125,
        537.1811018620099,
        1621.3895745666903,
        3290.7992357334597,
        4362.619090143247,
        3439.3676741437216,
        1230.3393548037495
    )
    private val ERFC_P: DoubleArray = doubleArrayOf(
        0.30532663496123236,
        0.36034489994980445,
        0.12578172611122926,
        0.016083785148742275,
        0.0006587491615298378,
        0.016315387137302097
    )
    private val ERFC_Q: DoubleArray = doubleArrayOf(
        2.568520192289822,
        1.8729528499234604,
        0.5279051029514285,
        0.06051834131244132,
        0.0023352049762686918
    )
}
