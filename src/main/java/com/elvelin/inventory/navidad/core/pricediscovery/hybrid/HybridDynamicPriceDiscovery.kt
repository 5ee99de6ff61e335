/*
 * Discovers floor prices for one ad unit. It keeps a list of floors that is used up from its end,
 * and rebuilds that list from the active model after fills, when the list runs out, or on the
 * first external floor. `update` sends each auction result through `updateState`, which moves the
 * EMA bounds, counts fills and can switch between EMA and Bayesian mode. After each change it
 * flags the list for rebuild and writes the model to the state store. `next` may swap in a
 * cold-start list, trims or rebuilds the list, then pops its last price, raised to the external
 * floor and the highest cached price. The public methods take one lock, and the internal helpers
 * expect their caller to hold it.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.pricediscovery.PenaltyBox
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Both models work with nFloors - 1 floors, so nFloors = 4 gives three floors and needs three
 * targetFillRates. When nFillsSwitch is null the instance never enters Bayesian mode, because
 * `onFill` returns early and restore skips the Bayesian branch.
 */
class HybridDynamicPriceDiscovery(
    private val coldMode: ColdModeBehavior,
    price: Double,
    emaAlpha: Double,
    adjustment: Double,
    nFloors: Int,
    safeFloorPercent: Double,
    private val nFillsSwitch: Int?,
    targetFillRates: List<Double>? = null,
    learningRate: Double,
    priorStrength: Double,
    outlierZThreshold: Double?,
    adUnitId: String,
    private val stateStore: PriceDiscoveryStateStore,
) : PriceDiscovery {

    // region Core data model

    private val initialPrice: Double

    /**
     * `mode` is BAYESIAN exactly when `bayesian` is non-null, because every place that sets one
     * sets the other to match.
     */
    internal var mode: HybridMode = HybridMode.EMA
    internal var bayesian: HybridBayesianMode? = null
    private var penaltyBox: PenaltyBox = PenaltyBox(false)
    /**
     * `fillsInMode` counts fills since the last mode switch and resets on every switch;
     * `fillPrices` collects EMA-mode fill prices that later seed the Bayesian model.
     */
    internal var fillsInMode: Int = 0
    internal var fillPrices: MutableList<Double> = mutableListOf()

    internal val ema: HybridEmaMode
    internal val bayesianCfg: BayesianConfig

    /**
     * Pending floors; `next` pops the last element, and `recompute` replaces the whole list from
     * `activeFloors`.
     */
    internal var prices: MutableList<Double> = mutableListOf()
    /**
     * While true, `next` leaves the cold-start list alone instead of trimming or rebuilding it.
     */
    private var isCold: Boolean = false
    /**
     * Null until the first external floor arrives, so that first floor forces a rebuild instead of
     * a trim.
     */
    private var previousFloorPrice: Double? = null
    /**
     * Set when the pending list must be rebuilt; `ensurePrices` clears it after rebuilding.
     */
    internal var dirty: Boolean = false

    // endregion

    // region Thread safety

    private val lock = Any()

    // endregion

    // region State store keys

    private val modeKey: String
    private val emaPriceKey: String
    private val highestFloorKey: String
    private val muKey: String
    private val logSigmaKey: String
    private val nObsKey: String

    // endregion

    init {
        // `clearState` resets the EMA state from this value.
        this.initialPrice = price

        require(price > 0.0) { "price must be > 0" }
        require(emaAlpha in 0.0..1.0) { "emaAlpha must be in [0, 1]" }
        require(safeFloorPercent in 0.0..1.0) { "safeFloorPercent must be in [0, 1]" }
        require(adjustment in 0.0..1.0 && adjustment > 0.0) { "adjustment must be in (0, 1]" }
        require(nFloors > 2) { "nFloors must be > 2" }
        require(nFillsSwitch == null || nFillsSwitch > 0) { "nFills must be > 0" }

        val nTargetFills = nFloors - 1
        val effectiveTargetFillRates = targetFillRates

        val validatedTargetFillRates = if (effectiveTargetFillRates != null) {
            require(effectiveTargetFillRates.size == nTargetFills) { "targetFillRates must have nFloors - 1 entries" }
            require(effectiveTargetFillRates.all { it > 0.0 && it < 1.0 }) { "targetFillRates must all be in (0, 1)" }
            effectiveTargetFillRates
        } else {
            NormalMath.linspace(0.1, 0.9, nTargetFills)
        }

        // The EMA starts at the given price with a highest floor one adjustment above it, e.g.
        // price 2.0 and adjustment 0.25 give 2.5.
        this.ema = HybridEmaMode(
            emaAlpha = emaAlpha,
            adjustment = adjustment,
            safeFloorPercent = safeFloorPercent,
            nFloors = nTargetFills,
            emaPrice = price,
            highestFloor = price * (1.0 + adjustment),
        )
        this.bayesianCfg = BayesianConfig(
            targetFillRates = validatedTargetFillRates,
            learningRate = learningRate,
            priorStrength = priorStrength,
            safeFloorPercent = safeFloorPercent,
            emaAlpha = emaAlpha,
            outlierZThreshold = outlierZThreshold,
        )

        modeKey = PriceDiscoveryStateStore.hybridModeKey(adUnitId)
        emaPriceKey = PriceDiscoveryStateStore.hybridEmaPriceKey(adUnitId)
        highestFloorKey = PriceDiscoveryStateStore.hybridHighestFloorKey(adUnitId)
        muKey = PriceDiscoveryStateStore.hybridMuKey(adUnitId)
        logSigmaKey = PriceDiscoveryStateStore.hybridLogSigmaKey(adUnitId)
        nObsKey = PriceDiscoveryStateStore.hybridNObsKey(adUnitId)

        // Restore runs after the models and keys exist and before `recompute`, so the first price
        // list reflects the persisted model.
        restorePersistedState()

        recompute()
        logInternal("init: adUnitId=$adUnitId, context=${contextData()}")
    }

    // region Public API

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()}, result=$result")

            val filled = result is AdCallResult.Fill
            // Null for a no-fill and for a fill that carries no price.
            val price = (result as? AdCallResult.Fill)?.price?.toDouble()
            val requested = requestedPrice.toDouble()
            // Non-finite values are dropped here because `updateState` requires finite input and
            // would throw on them.
            if (requested.isInfinite() || requested.isNaN() || (price != null && (price.isInfinite() || price.isNaN()))) {
                logInternalE("update: non-finite price ignored, requested=$requested, price=$price")
                return
            }
            updateState(requested, filled, price)
            logInternal("update: context=${contextData()}")
        }
    }

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        return synchronized(lock) {
            val floor = floorPrice.toDouble()
            if (floor.isInfinite() || floor.isNaN()) {
                logInternalE("next: non-finite floorPrice=$floor, no call made")
                return null
            }
            // Cold mode is entered again on every call while the context reports no active calls,
            // which replaces any pending list. Once a cold list has been used up, the flag is
            // cleared so that normal rebuilding resumes.
            if (!context.anyActiveCalls() && coldMode != ColdModeBehavior.DEFAULT) enterColdMode()
            if (isCold && prices.isEmpty()) isCold = false

            nextInternal(context, floor)
        }
    }

    /**
     * Resets both the in-memory and the persisted state, then rebuilds the list from the initial
     * EMA price.
     */
    override fun clearState() {
        synchronized(lock) {
            logInternal("clearState")
            mode = HybridMode.EMA
            bayesian = null
            penaltyBox = PenaltyBox(false)
            fillsInMode = 0
            fillPrices = mutableListOf()
            ema.emaPrice = initialPrice
            ema.highestFloor = initialPrice * (1.0 + ema.adjustment)
            isCold = false
            previousFloorPrice = null
            dirty = false
            calls = 0
            removePersistedState()
            recompute()
        }
    }

    override fun makeEventData(): Map<String, Any?> {
        return synchronized(lock) {
            contextData()
        }
    }

    // endregion

    private fun contextData(): Map<String, Any?> {
        // "fC" adds one back to the EMA floor count, so it reports the constructor's nFloors; "m"
        // uses the same strings as the persisted mode.
        return mapOf(
            "v" to CONTEXT_VERSION,
            "t" to "hybrid",
            "iP" to initialPrice,
            "cM" to coldMode.name,
            "eA" to ema.emaAlpha,
            "a" to ema.adjustment,
            "fC" to ema.nFloors + 1,
            "sFP" to ema.safeFloorPercent,
            "fTS" to nFillsSwitch,
            "tFRs" to bayesianCfg.targetFillRates,
            "lR" to bayesianCfg.learningRate,
            "pS" to bayesianCfg.priorStrength,
            "oZT" to bayesianCfg.outlierZThreshold,
            "m" to (if (mode == HybridMode.BAYESIAN) MODE_BAYESIAN else MODE_EMA),
            "nC" to calls,
            "fIM" to fillsInMode,
            "eP" to ema.emaPrice,
            "hF" to ema.highestFloor,
            "fPs" to fillPrices.toList(),
            "mu" to bayesian?.mu,
            "lS" to bayesian?.logSigma,
            "sg" to bayesian?.sigma(),
            "muP" to bayesian?.muPrior,
            "muPS" to bayesian?.muPriorStd,
            "sgP" to bayesian?.sigmaPrior,
            "sgPS" to bayesian?.sigmaPriorStd,
            "nO" to bayesian?.nObs,
        )
    }

    // region State persistence

    private fun restorePersistedState() {
        val savedEmaPrice = stateStore.getBigDecimal(emaPriceKey)?.toDouble()
        val savedHighestFloor = stateStore.getBigDecimal(highestFloorKey)?.toDouble()
        // Missing or non-finite stored values keep the defaults set in the constructor.
        if (savedEmaPrice != null && !savedEmaPrice.isInfinite() && !savedEmaPrice.isNaN()) ema.emaPrice = savedEmaPrice
        if (savedHighestFloor != null && !savedHighestFloor.isInfinite() && !savedHighestFloor.isNaN()) ema.highestFloor = savedHighestFloor

        // Bayesian state comes back only when switching is enabled, the stored mode is Bayesian,
        // and both mu and logSigma are finite; nObs defaults to 0, and sigma is rebuilt as
        // exp(logSigma).
        if (nFillsSwitch != null) {
            val savedMode = stateStore.getString(modeKey)
            if (savedMode == MODE_BAYESIAN) {
                val savedMu = stateStore.getBigDecimal(muKey)?.toDouble()
                val savedLogSigma = stateStore.getBigDecimal(logSigmaKey)?.toDouble()
                val savedNObs = stateStore.getBigDecimal(nObsKey)?.toInt() ?: 0
                if (savedMu != null && !savedMu.isInfinite() && !savedMu.isNaN() &&
                    savedLogSigma != null && !savedLogSigma.isInfinite() && !savedLogSigma.isNaN()) {
                    bayesian = HybridBayesianMode.seeded(
                        savedMu,
                        kotlin.math.exp(savedLogSigma),
                        savedNObs,
                    )
                    mode = HybridMode.BAYESIAN
                }
            }
        }
    }

    /**
     * EMA values are always written. Without a Bayesian model, and with switching enabled, the
     * mode is stored as EMA and the Bayesian keys are removed so that a later restore cannot bring
     * back a model that was dropped.
     */
    private fun persistState() {
        stateStore.putBigDecimal(emaPriceKey, BigDecimal.valueOf(ema.emaPrice))
        stateStore.putBigDecimal(highestFloorKey, BigDecimal.valueOf(ema.highestFloor))

        bayesian?.let {
            stateStore.putString(modeKey, MODE_BAYESIAN)
            stateStore.putBigDecimal(muKey, BigDecimal.valueOf(it.mu))
            stateStore.putBigDecimal(logSigmaKey, BigDecimal.valueOf(it.logSigma))
            stateStore.putBigDecimal(nObsKey, BigDecimal.valueOf(it.nObs.toLong()))
        } ?: run {
            if (nFillsSwitch != null) {
                stateStore.putString(modeKey, MODE_EMA)
                stateStore.remove(muKey)
                stateStore.remove(logSigmaKey)
                stateStore.remove(nObsKey)
            }
        }
    }

    private fun removePersistedState() {
        stateStore.remove(modeKey)
        stateStore.remove(emaPriceKey)
        stateStore.remove(highestFloorKey)
        stateStore.remove(muKey)
        stateStore.remove(logSigmaKey)
        stateStore.remove(nObsKey)
    }

    // endregion

    // region Floor-management core

    internal fun activeFloors(): List<Double> = when (mode) {
        // The check enforces the mode/bayesian invariant; a failure throws instead of returning
        // floors.
        HybridMode.BAYESIAN -> checkNotNull(bayesian) { "Bayesian mode implies bayesian != null" }.getFloors(bayesianCfg)
        HybridMode.EMA -> ema.getFloors()
    }

    private fun recompute() {
        prices = activeFloors().toMutableList()
    }

    /**
     * Rebuilds only when flagged, so pending floors survive across calls to `next`.
     */
    internal fun ensurePrices() {
        if (dirty) {
            recompute()
            dirty = false
        }
    }

    /**
     * The first external floor forces a full rebuild. A later, different floor only trims the
     * pending prices below it: [1.0, 2.0, 3.0] with floor 1.5 becomes [2.0, 3.0]. Trimming can
     * empty the list, and `nextInternal` then rebuilds it.
     */
    internal fun adjustForExternalFloor(floorPrice: Double) {
        require(!floorPrice.isInfinite() && !floorPrice.isNaN()) { "floorPrice must be finite, got $floorPrice" }
        val prev = previousFloorPrice
        if (prev == null) {
            previousFloorPrice = floorPrice
            dirty = true
            return
        }
        if (prev != floorPrice) {
            logInternal("adjustForExternalFloor: floorPrice $prev -> $floorPrice, trimming prices below new floor")
            previousFloorPrice = floorPrice
            prices.removeAll { it < floorPrice }
        }
    }

    // endregion

    // region Auction handling

    internal fun updateState(requestedPrice: Double, filled: Boolean, price: Double?) {
        require(!requestedPrice.isInfinite() && !requestedPrice.isNaN()) { "requestedPrice must be finite, got $requestedPrice" }
        require(price == null || (!price.isInfinite() && !price.isNaN())) { "price must be finite, got $price" }
        // Every outcome is recorded in every mode, but the box is only checked in Bayesian mode
        // and is replaced on each mode switch.
        penaltyBox.record(
            BigDecimal.valueOf(requestedPrice),
            if (filled) AdCallResult.Fill(price?.let { BigDecimal.valueOf(it) }) else AdCallResult.NoFill,
        )

        val penaltyTriggered = mode == HybridMode.BAYESIAN && penaltyBox.isActive()
        val earlyReturn = mode == HybridMode.BAYESIAN && !penaltyTriggered

        // A priced fill uses the higher of price and request (request 1.2, price 1.0 gives 1.2).
        // An unpriced fill uses the request in Bayesian mode when the box has not tripped,
        // otherwise null. A no-fill uses the request.
        val value: Double? = when {
            filled && price != null -> maxOf(price, requestedPrice)
            filled && earlyReturn -> requestedPrice
            filled -> null
            else -> requestedPrice
        }

        // On a trip, the EMA bounds still absorb the outcome, and a fill's value becomes the first
        // collected sample; the list is flagged and the reverted mode is persisted.
        if (penaltyTriggered) {
            logInternal("updateState: penalty box tripped, reverting to EMA")
            if (value != null) ema.updateBounds(value, filled)
            revertToEma(if (filled) value else null)
            dirty = true
            persistState()
            return
        }
        // An unpriced fill in EMA mode stops here: it is not counted toward the switch, and
        // nothing is persisted.
        if (value == null) return

        ema.updateBounds(value, filled)

        if (filled) {
            onFill(value, requestedPrice)
        } else if (mode == HybridMode.BAYESIAN && requestedPrice > NO_DEMAND_FLOOR_EPSILON) {
            posteriorStep(requestedPrice, filled = false)
            checkNotNull(bayesian).updatePriorFromFloor(bayesianCfg, requestedPrice)
        }

        // Only fills flag a rebuild; a no-fill changes the models but keeps the current pending
        // floors.
        if (filled) dirty = true
        persistState()
    }

    internal fun posteriorStep(price: Double, filled: Boolean) {
        checkNotNull(bayesian) { "Bayesian mode implies bayesian != null" }.updatePosterior(bayesianCfg, price, filled)
    }

    // endregion

    // region Mode switching

    /**
     * Drops the Bayesian model and falls back to EMA, keeping [value] as the first
     * collected fill price when it is above the no-demand epsilon.
     */
    private fun revertToEma(value: Double?) {
        logInternal("revertToEma: value=$value")
        bayesian = null
        mode = HybridMode.EMA
        fillPrices = if (value != null && value > NO_DEMAND_FLOOR_EPSILON) mutableListOf(value) else mutableListOf()
        fillsInMode = 0
        penaltyBox = PenaltyBox(false)
    }

    /**
     * `fillsInMode` increases even when switching is disabled. In Bayesian mode an outlier reverts
     * to EMA before the posterior is touched. In EMA mode the switch happens when the count
     * reaches nFillsSwitch exactly: with nFillsSwitch = 3, the third fill enters Bayesian mode.
     * Near-zero fills count toward the switch but are not sampled, so `fillPrices` can hold fewer
     * samples than the count, or none. After an outlier revert it can hold one more.
     */
    private fun onFill(value: Double, floorPrice: Double) {
        fillsInMode++
        when (mode) {
            HybridMode.BAYESIAN -> {
                if (checkNotNull(bayesian).isOutlier(bayesianCfg, value)) {
                    revertToEma(value)
                    return
                }
                posteriorStep(value, filled = true)
                checkNotNull(bayesian).updatePriorFromFloor(bayesianCfg, floorPrice)
            }
            HybridMode.EMA -> {
                if (nFillsSwitch == null) return
                if (value > NO_DEMAND_FLOOR_EPSILON) fillPrices.add(value)
                if (fillsInMode == nFillsSwitch) enterBayesian()
            }
        }
    }

    private fun enterBayesian() {
        logInternal("enterBayesian")
        // The model is seeded from the collected samples and the current EMA price, and the
        // samples are then discarded.
        bayesian = HybridBayesianMode.fromSamples(fillPrices, ema.emaPrice)
        mode = HybridMode.BAYESIAN
        fillPrices.clear()
        fillsInMode = 0
        penaltyBox = PenaltyBox(false)
    }

    // endregion

    // region Cold mode

    private fun enterColdMode() {
        // The cold list is also used up from its end. ZERO_FIRST offers 0.0. SAFE_ZERO offers the
        // first rebuilt floor, then 0.0. EMA_SAFE_ZERO offers the second-to-last floor, then the
        // first, then 0.0. Every offered price is still raised by the external floor and the
        // cached price in `nextInternal`.
        logInternal("entering cold mode")
        isCold = true
        dirty = false
        when (coldMode) {
            ColdModeBehavior.ZERO_FIRST ->
                prices = mutableListOf(0.0)
            ColdModeBehavior.SAFE_ZERO -> {
                dirty = true
                ensurePrices()
                prices = mutableListOf(0.0, prices[0])
            }
            ColdModeBehavior.EMA_SAFE_ZERO -> {
                dirty = true
                ensurePrices()
                val secondToLastFloor = prices[prices.size - 2]
                prices = mutableListOf(0.0, prices[0], secondToLastFloor)
            }
            // Not reached from `next`, which does not call this for DEFAULT.
            ColdModeBehavior.DEFAULT -> isCold = false
        }
        logInternal("enterColdMode: $coldMode -> prices=$prices")
    }

    // endregion

    // region Price calculation

    private fun nextInternal(
        context: PriceDiscoveryContext,
        floorPrice: Double,
    ): Pair<AdCall, BigDecimal>? {
        // In cold mode the external floor neither trims nor rebuilds the cold list; it still
        // applies through the max below.
        if (!isCold) {
            adjustForExternalFloor(floorPrice)
            ensurePrices()
        }
        if (prices.isEmpty()) {
            logInternal("next: prices empty, resetting")
            dirty = true
            ensurePrices()
        }
        // Prices are consumed from the end of the list.
        val floorPriceToUse = prices[prices.size - 1]

        // No price is popped when no call is available or the call is Fixed, so the same price is
        // offered again next time.
        val adCall = context.randomAdCall
        if (adCall == null) {
            logInternal("next: no ad call in pool")
            return null
        }
        if (adCall.callType is AdCallType.Fixed) {
            logInternalE("next: Fixed calls not supported, adCallID=${adCall.id}")
            return null
        }

        // Pending 0.8, external floor 1.0 and cached 1.3 give 1.3; with no cached price the result
        // is 1.0.
        val floor = kotlin.math.max(floorPriceToUse, floorPrice)
        val finalPrice = context.highestCachedPrice?.let { kotlin.math.max(floor, it.toDouble()) } ?: floor

        prices.removeAt(prices.size - 1)
        calls++

        return adCall to BigDecimal.valueOf(finalPrice)
    }

    // endregion

    // region State

    private var calls: Int = 0

    // endregion

    // region Logging

    private fun logInternal(log: String) {
        YoLog.d("HybridDynamicPriceDiscovery", log)
    }

    private fun logInternalE(log: String) {
        YoLog.e("HybridDynamicPriceDiscovery", log)
    }

    // endregion

    enum class ColdModeBehavior {
        DEFAULT,
        ZERO_FIRST,
        SAFE_ZERO,
        EMA_SAFE_ZERO;

        companion object {
            fun fromBackendValue(value: String?): ColdModeBehavior {
                // A null or unrecognised value maps to DEFAULT, which turns off cold mode.
                return when (value) {
                    "ZERO_FIRST" -> ZERO_FIRST
                    "SAFE_ZERO" -> SAFE_ZERO
                    "EMA_SAFE_ZERO" -> EMA_SAFE_ZERO
                    else -> DEFAULT
                }
            }
        }
    }

    enum class HybridMode { EMA, BAYESIAN }

    private companion object {
        const val MODE_EMA = "ema"
        const val MODE_BAYESIAN = "bayesian"
        const val CONTEXT_VERSION = "1.0.0"
        /**
         * Prices at or below this count as zero: they are not sampled as fills, are not kept on
         * revert, and do not update the posterior on a no-fill.
         */
        const val NO_DEMAND_FLOOR_EPSILON = 1e-9
    }
}
