package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Composite price discovery that restricts the calculated price to a
 * pool of **fixed-price** ad calls.
 *
 * Delegates the actual price estimation to a wrapped [HybridDynamicPriceDiscovery]:
 *
 * 1. Receive a pool that is expected to contain only [AdCallType.Fixed] calls.
 * 2. Build a synthetic pool of 10 virtual [AdCallType.Dynamic] calls and pass it
 *    to the inner estimator (with a single active virtual call when the real pool
 *    has active calls, none otherwise).
 * 3. Take the inner estimator's [Pair.second] as `calcPrice`, then snap it to the
 *    catalog:
 *    - **Near-match window** — if any fixed price lies in
 *      `[calcPrice − p·calcPrice, calcPrice + p·calcPrice]` (with `p` = snap
 *      percentage, e.g. `0.10` = ±10%), snap to the **closest** such fixed price.
 *    - Otherwise, if a fixed price lies **at or below** `calcPrice`, snap **down** to
 *      the closest such fixed price.
 *    - Otherwise, if a fixed price lies **above** `calcPrice` and there are **no
 *      active ad calls**, the product is treated as cold and the price snaps **up**
 *      to the closest fixed price above.
 *    - Otherwise, return **null** (no call is made).
 *
 * @param inner underlying hybrid dynamic estimator that does the actual sales
 *   estimation through the calculated price; [update] / [clearState] /
 *   [makeEventData] delegate to it.
 * @param snapPercent near-match window half-width as a fraction in `[0, 1]`.
 * @param floorPrices specific price floors for fixed ad calls.
 */
class HybridFixedPriceDiscovery(
    private val inner: HybridDynamicPriceDiscovery,
    private val snapPercent: Double,
    floorPrices: Map<String, BigDecimal> = emptyMap()
) : PriceDiscovery {

    /** Specific price floors for fixed ad calls. */
    private val floorPrices: Map<String, BigDecimal>

    /**
     * Debug logger for this service.
     *
     * @param log string to be printed in debug mode.
     */
    private fun logInternal(log: String) = YoLog.d(
        "HybridFixedPriceDiscovery",
        log
    )

    /**
     * Error logger for this service.
     *
     * @param log string to be printed as an error.
     */
    private fun logInternalE(log: String) = YoLog.e(
        "HybridFixedPriceDiscovery",
        log
    )

    // region AdCalls

    private companion object {

        /** Number of synthetic [AdCallType.Dynamic] calls allocated to the inner estimator. */
        const val VIRTUAL_POOL_SIZE = 10

        /** Context version string. */
        const val CONTEXT_VERSION = "1.0.0"

        /** Context type identifier. */
        const val CONTEXT_TYPE = "hybridFixed"

        /** Key used for the inner estimator's event data in makeEventData. */
        const val INNER_DATA_KEY = "iPD"
    }

    /** Pre-materialized 10-element pool of synthetic [AdCallType.Dynamic] calls. */
    private val virtualPool: List<AdCall>

    /** Active subset passed to the inner estimator when the real pool has active calls (its only entry is `virtualPool[0]`). */
    private val virtualActive: List<AdCall>

    /** Lock serialising all calls into [inner]. */
    private val lock = Any()

    // endregion

    // region binds

    /**
     * Percentage multiplier of the near-match window.
     *
     * `BigDecimal.valueOf` uses the double's canonical string form,
     * so user inputs like `0.10` map cleanly.
     */
    private val snapMultiplier: BigDecimal

    // endregion

    // region inits

    init {
        // NaN also fails this range check, so it is rejected along with values outside [0, 1]. A
        // bad value throws IllegalArgumentException at construction.
        require(snapPercent in 0.0..1.0) { "snapPercent must be in [0, 1]" }
        logInternal("init: snapPercent=$snapPercent")

        // toMap copies the map, so later changes to the caller's map do not alter what
        // makeEventData reports.
        this.floorPrices = floorPrices.toMap()
        snapMultiplier = BigDecimal.valueOf(snapPercent)

        // Built once and reused on every next call, so the inner estimator always sees the same
        // ten virtual ids.
        virtualPool = (1..VIRTUAL_POOL_SIZE).map { i ->
            AdCall(
                id = "virtual-tmp-$i",
                callType = AdCallType.Dynamic
            )
        }
        // A single virtual active call signals that some real call is active, without mirroring
        // how many are.
        virtualActive = listOf(virtualPool[0])
    }
    // endregion

    // region Price discover implementation

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()}, result=$result")
            // Held under the same lock as next, so an update never interleaves with an inner.next
            // call or a snap in progress.
            inner.update(adCallId, requestedPrice, sanitizeFillPrice(result, "HybridFixedPriceDiscovery"))
        }
    }

    override fun next(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal
    ): Pair<AdCall, BigDecimal>? = synchronized(lock) {
        // The lock covers the whole of nextInternal, so the inner price and the snap against the
        // catalog come from one consistent inner state.
        nextInternal(
            context = context,
            floorPrice = floorPrice
        )
    }

    override fun clearState() = synchronized(lock) {
        logInternal("clearState")
        inner.clearState()
    }

    /**
     * Taken under the lock so the inner snapshot cannot change partway through an update.
     */
    override fun makeEventData(): Map<String, Any?> = synchronized(lock) {
        mapOf(
            Pair("v", CONTEXT_VERSION),
            Pair("t", CONTEXT_TYPE),
            Pair("snP", snapPercent),
            Pair("fP", floorPrices),
            Pair(INNER_DATA_KEY, inner.makeEventData())
        )
    }

    // endregion

    // region Next internal method

    /**
     * Picks the next fixed slot to try, based on the inner estimator's price.
     * See the class KDoc for the full algorithm.
     */
    private fun nextInternal(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal
    ): Pair<AdCall, BigDecimal>? {
        // Step 0 — collect fixed candidates in the pool; non-Fixed ad calls are
        // logged and ignored.
        val candidates = collectCandidates(context)
        // Step 1 — no candidates → no calls.
        val first = candidates.ifEmpty {
            // An empty pool, or one holding only Dynamic calls, ends here before the inner
            // estimator is consulted.
            logInternal("next: no fixed ad call in the pool, no call made")
            return null
        }

        // Step 2 — virtualize the context for the inner estimator. With no
        // active real calls, the virtual active set is empty as well.
        val anyActiveCalls = context.anyActiveCalls()

        // The inner estimator only ever sees the virtual Dynamic calls. The AdCall it returns is
        // discarded below, and only its price is used.
        val innerContext = context.virtualize(
            virtualPool = virtualPool,
            virtualActive = if (!anyActiveCalls) emptyList() else virtualActive,
        )
        // Step 3 — ask the inner estimator for calcPrice; no calcPrice, no call.
        val callPrice = inner.next(innerContext, floorPrice)?.second ?: run {
            // If the inner estimator returns null, no snapping is attempted.
            logInternal("next: inner returned no price, no call made")
            return null
        }

        // Steps 4–6 — snap the inner's calcPrice to the fixed catalog: first
        // inside the near-match window, otherwise down if possible, otherwise
        // up only when the product looks cold (no active ad calls); else
        // null — no call is made.
        return snapWithinWindow(first, callPrice)
            ?: snapDown(first, callPrice)
            ?: if (!anyActiveCalls) {
                // Reached only when no fixed price is in the window or at or below calcPrice, so
                // every candidate lies above it. With active calls nothing is picked here. The
                // window step above can still return a price above calcPrice when it is close
                // enough.
                snapUpCold(first, callPrice)
            } else {
                logInternal("next: no fixed slot at or below calcPrice=${callPrice.toLogString()} and not cold, no call made")
                null
            }
    }

    /**
     * Building block of the algorithm (step 0 in the algorithm HybridFixedPriceDiscovery.next -> collectCandidates).
     *
     * Returns the `(adCall, floorPrice)` pairs for every fixed price slot in the pool.
     */
    private fun collectCandidates(context: PriceDiscoveryContext): List<Pair<AdCall, BigDecimal>> {
        val pool = context.poolAdCalls
        // mapNotNull keeps pool order. The later min and max picks return the first of several
        // equal-floor candidates, so pool order decides between ad calls sharing a price.
        return pool.mapNotNull { ac ->
            when (val ct = ac.callType) {
                is AdCallType.Fixed -> {
                    // A negative floor is only reported; the call stays a candidate and can still
                    // be chosen.
                    if (ct.floorPrice.signum() < 0) {
                        logInternalE("next: fixed ad call '${ac.id}' has a negative floorPrice=${ct.floorPrice.toLogString()}")
                    }
                    ac to ct.floorPrice
                }
                AdCallType.Dynamic -> {
                    // This estimator only consumes fixed-price slots; drop any Dynamic
                    // ad call loudly.
                    logInternalE("next: expects only fixed calls, ignoring dynamic call '${ac.id}'")
                    null
                }
            }
        }
    }

    /**
     * Building block of the algorithm (close fixed price that is inside the near-match window)
     *
     * If a fixed price lies inside the near-match window of `calcPrice`,
     * pick the closest such fixed price. Distance is measured in price,
     * not percentage, ties broken by the lower price. Returns null when
     * no candidate falls inside the window or when `snapPercent == 0`.
     */
    private fun snapWithinWindow(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // With a zero-width window this step is skipped. An exact price match is still picked by
        // snapDown, since it is at or below calcPrice.
        if (snapPercent <= 0.0) {
            return null
        }

        // Example: calcPrice 2.00 and snapPercent 0.10 give windowAbs 0.20, so floors from 1.80 to
        // 2.20 qualify. With 1.85 and 2.15 both 0.15 away, the tie goes to 1.85. A negative
        // calcPrice gives a negative window, and nothing qualifies.
        val windowAbs = calcPrice.multiply(snapMultiplier)

        return candidates
            .filter { (_, floor) ->
                val distance = (floor - calcPrice).abs()
                distance <= windowAbs
            }
            // closest to calcPrice in price; ties lower
            .minWithOrNull(
                compareBy<Pair<AdCall, BigDecimal>> { (_, floor) ->
                    (floor - calcPrice).abs()
                }.thenBy { (_, floor) -> floor }
            )?.also { (ac, floor) ->
                logInternal("next: snapped calcPrice=${calcPrice.toLogString()} to the closest slot '${ac.id}' at ${floor.toLogString()} (within ${snapPercent * 100.0}%)")
            }
    }

    /**
     * Building block of the algorithm (snap down to closest fixed price at or below calcPrice/callPrice)
     *
     * Pick the highest fixed price that is **at or below** `calcPrice`.
     */
    private fun snapDown(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Example: calcPrice 2.00 with floors 1.00, 1.50 and 3.00 picks 1.50. An empty result
        // falls through to the cold or no-call branch.
        return candidates
            .filter { (_, floor) -> floor <= calcPrice }
            // closest to callPrice from below
            .maxWithOrNull(compareBy { it.second })
            ?.also { (ac, floor) ->
                logInternal("next: snapped calcPrice=${calcPrice.toLogString()} down to '${ac.id}' at ${floor.toLogString()}")
            }
    }

    /**
     * Building block of the algorithm (snap up to closest fixed price above calcPrice/callPrice)
     *
     * Snap **up** to the closest fixed price strictly above
     * `calcPrice`. This is the cold path: no active calls.
     * If nothing falls above `calcPrice`, return null — nothing
     * to probe.
     */
    private fun snapUpCold(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Cold — slot strictly above callPrice, closest in price.
        return candidates
            .filter { (_, floor) -> floor > calcPrice }
            // closest to callPrice from above
            .minWithOrNull(compareBy { it.second })
            ?.also { (ac, floor) ->
                logInternal("next: cold, snapped calcPrice=${calcPrice.toLogString()} up to '${ac.id}' at ${floor.toLogString()}")
            } ?: run {
                logInternalE("next: cold with no slot above calcPrice=${calcPrice.toLogString()}, no call made")
                return null
            }
    }
    // endregion
}
