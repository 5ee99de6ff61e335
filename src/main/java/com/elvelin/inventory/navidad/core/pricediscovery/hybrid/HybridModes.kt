/*
 * The two price models of the hybrid price discovery. Both produce an ascending list of floors
 * that the strategy serves from the highest down.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * EMA model: an exponential moving average of the fill prices and a highest floor. A fill moves
 * the average towards its price and may raise the highest floor; a no-fill caps the highest
 * floor at the unfilled price and pulls the average down when it was at or below it.
 */
class HybridEmaMode(
    val emaAlpha: Double,
    val adjustment: Double,
    val safeFloorPercent: Double,
    val nFloors: Int,
    var emaPrice: Double,
    var highestFloor: Double,
) {
    fun updateBounds(value: Double, filled: Boolean) {
        if (filled) {
            emaPrice = NormalMath.ema(emaPrice, value, emaAlpha)
            highestFloor = max(highestFloor, value * (1.0 + adjustment))
        } else {
            if (value <= emaPrice) emaPrice = NormalMath.ema(emaPrice, value * (1.0 - adjustment), emaAlpha)
            highestFloor = max(emaPrice * (1.0 + adjustment), min(highestFloor, value))
        }
    }

    /** [nFloors] floors, evenly spread from the safe floor (a share of the average) to the highest floor. */
    fun getFloors(): List<Double> =
        NormalMath.linspace(emaPrice * safeFloorPercent, max(highestFloor, emaPrice * safeFloorPercent), nFloors)
}

class BayesianConfig(
    val targetFillRates: List<Double>,
    val learningRate: Double,
    val priorStrength: Double,
    val safeFloorPercent: Double,
    val emaAlpha: Double,
    val outlierZThreshold: Double?,
)

/**
 * Bayesian model: the price an ad pays is log-normal, ln(price) ~ N(mu, sigma). A fill at a floor
 * says the price was at least the floor, a no-fill that it was below; each result moves mu and
 * log(sigma) one gradient step up that observation's log-likelihood, and mu is pulled towards a
 * prior that follows the requested floors. The floors are the prices that fill with the target
 * fill rates.
 */
class HybridBayesianMode private constructor(
    var mu: Double,
    var logSigma: Double,
    var nObs: Int,
    var muPrior: Double?,
    var muPriorStd: Double?,
    var sigmaPrior: Double?,
    var sigmaPriorStd: Double?,
) {
    fun sigma(): Double = exp(logSigma)

    fun getFloors(cfg: BayesianConfig): List<Double> {
        val safeFloor = exp(mu) * cfg.safeFloorPercent
        return cfg.targetFillRates
            .map { rate -> max(safeFloor, exp(mu + sigma() * NormalMath.ppf(1.0 - rate))) }
            .sorted()
    }

    fun updatePosterior(cfg: BayesianConfig, price: Double, filled: Boolean) {
        if (price <= 0.0) return
        val sigma = sigma()
        val z = (ln(price) - mu) / sigma
        // d/dmu and d/dlog(sigma) of log P(fill) = log Φ(-z), or of log P(no fill) = log Φ(z).
        val (gradMu, gradLogSigma) = if (filled) {
            val hazard = exp(NormalMath.logPdf(z) - NormalMath.logCdf(-z))
            hazard / sigma to hazard * z
        } else {
            val ratio = exp(NormalMath.logPdf(z) - NormalMath.logCdf(z))
            -ratio / sigma to -ratio * z
        }
        nObs++
        mu += cfg.learningRate * gradMu
        logSigma = (logSigma + cfg.learningRate * gradLogSigma).coerceIn(MIN_LOG_SIGMA, MAX_LOG_SIGMA)
        muPrior?.let { prior ->
            // The prior weighs like priorStrength observations.
            mu += (prior - mu) * cfg.priorStrength / (cfg.priorStrength + nObs)
        }
    }

    /** The prior's mean follows the log of the requested floors (EMA with the config's alpha). */
    fun updatePriorFromFloor(cfg: BayesianConfig, floor: Double) {
        if (floor <= 0.0) return
        muPrior = muPrior?.let { NormalMath.ema(it, ln(floor), cfg.emaAlpha) } ?: ln(floor)
    }

    /** A fill price more than the configured number of sigmas from mu (never without a threshold). */
    fun isOutlier(cfg: BayesianConfig, value: Double): Boolean {
        val threshold = cfg.outlierZThreshold ?: return false
        if (value <= 0.0) return false
        return kotlin.math.abs(ln(value) - mu) / sigma() > threshold
    }

    companion object {
        private const val DEFAULT_SIGMA = 0.5
        private val MIN_LOG_SIGMA = ln(0.05)
        private val MAX_LOG_SIGMA = ln(5.0)

        /** A model restored from saved state; it has no prior until floors are seen. */
        fun seeded(mu: Double, sigma: Double, nObs: Int) =
            HybridBayesianMode(mu, ln(sigma).coerceIn(MIN_LOG_SIGMA, MAX_LOG_SIGMA), nObs, null, null, null, null)

        /** A model fitted to the fill prices collected in EMA mode; the EMA price seeds the prior. */
        fun fromSamples(samples: MutableList<Double>, emaPrice: Double): HybridBayesianMode {
            val logs = samples.filter { it > 0.0 }.map { ln(it) }
            val muPrior = ln(emaPrice)
            val mu = if (logs.isEmpty()) muPrior else logs.average()
            val sigma = if (logs.size < 2) DEFAULT_SIGMA
                else sqrt(logs.sumOf { (it - mu) * (it - mu) } / (logs.size - 1)).coerceAtLeast(exp(MIN_LOG_SIGMA))
            return HybridBayesianMode(
                mu, ln(sigma).coerceIn(MIN_LOG_SIGMA, MAX_LOG_SIGMA), logs.size,
                muPrior, sigma, sigma, sigma / sqrt(max(1, logs.size).toDouble()),
            )
        }
    }
}

/** The fixed floors tried since the last fill; prices compare by value. */
class NoFillHistory(val searchDepth: Int) {
    private val tried = mutableListOf<BigDecimal>()

    fun contains(price: BigDecimal): Boolean = tried.any { it.compareTo(price) == 0 }

    fun record(price: BigDecimal) {
        if (!contains(price)) tried.add(price)
    }
}

/** A fill whose price is not a usable positive finite number counts as a fill without a price. */
fun sanitizeFillPrice(result: AdCallResult, tag: String): AdCallResult {
    if (result !is AdCallResult.Fill || result.price == null) return result
    val price = result.price.toDouble()
    if (price > 0.0 && !price.isInfinite()) return result
    YoLog.d(tag, "sanitizeFillPrice: dropping fill price ${result.price.toPlainString()}")
    return AdCallResult.Fill(null)
}
