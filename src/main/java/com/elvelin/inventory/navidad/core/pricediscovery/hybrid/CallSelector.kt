/*
 * Picks one ad call for a computed price, either a fixed slot chosen by its floor or a random
 * dynamic call, by trying selection rules in a fixed priority order and returning the first hit.
 * Fixed slots are gathered once per selection and shared by every floor-based rule. Each fixed
 * pick goes through serveFixed, which uses a NoFillHistory to step down past floors already tried
 * since the last fill and then records the served floor. The two window factors are clamped at
 * construction and cached as BigDecimal multipliers for reuse on every selection.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

class CallSelector(
    snapPercent: Double,
    snapPercentWide: Double,
) {

    /**
     * Clamped into [0, 1]; NaN becomes 0.
     */
    val snapPercent: Double = clamp(snapPercent, 0.0, "sP")

    /**
     * The lower bound is the already clamped snapPercent, so this must be initialised after it;
     * NaN becomes snapPercent.
     */
    val snapPercentWide: Double = clamp(snapPercentWide, this.snapPercent, "sPW")

    // Cached BigDecimal conversions of the two window factors so we don't
    // allocate per call.
    private val snapMultiplier: BigDecimal = BigDecimal.valueOf(this.snapPercent)
    /**
     * Holds 1 - snapPercentWide, which lies in [0, 1 - snapPercent]; for example, a wide factor of
     * 0.2 gives 0.8.
     */
    private val wideRemainder: BigDecimal = BigDecimal.ONE
        .subtract(BigDecimal.valueOf(this.snapPercentWide))

    /** Shortcut over [selectWithHistory] with a fresh, empty no-fill history. */
    fun select(context: PriceDiscoveryContext, calcPrice: BigDecimal): Pair<AdCall, BigDecimal>? =
        selectWithHistory(context, calcPrice, NoFillHistory(0))

    /**
     * Run the hybrid selection rules in priority order and return the first
     * pick, either a fixed slot or a dynamic call. Returns null only when no
     * acceptable call exists.
     *
     * When a fixed-slot rule's pick was already tried since the last fill
     * (per [history]), this steps further down to the highest floor strictly
     * below the picked entry, up to the history's search depth; running out
     * of depth returns the last attempted pick. The final fixed pick is
     * recorded into the history.
     */
    fun selectWithHistory(
        context: PriceDiscoveryContext,
        calcPrice: BigDecimal,
        history: NoFillHistory,
    ): Pair<AdCall, BigDecimal>? {
        // Keep only Fixed slots with their floors. Dynamic calls are
        // surfaced separately for rule 3.
        val fixedCandidates = collectFixedCandidates(context)
        // Computed up front but read only by the rule 5 gate.
        val cold = !context.anyActiveCalls()

        // The rules run strictly in order and the first non-null pick returns, so reordering these
        // blocks changes which call wins.
        ruleClosestInWindow(fixedCandidates, calcPrice)?.let {
            return serveFixed(fixedCandidates, history, Rule.NARROW_WINDOW, it)
        }
        ruleHighestInWideWindow(fixedCandidates, calcPrice)?.let {
            return serveFixed(fixedCandidates, history, Rule.WIDE_WINDOW, it)
        }
        // A dynamic call is served at calcPrice itself, bypasses the no-fill history and outranks
        // rules 4 and 5.
        context.randomDynamicCall?.let {
            logInternal("rule 3: calcPrice=${calcPrice.toLogString()} -> dynamic call '${it.id}'")
            return it to calcPrice
        }
        ruleHighestBelow(fixedCandidates, calcPrice)?.let {
            return serveFixed(fixedCandidates, history, Rule.HIGHEST_BELOW, it)
        }
        // Reaching upward above calcPrice is allowed only when the context reports no active
        // calls.
        if (cold) {
            ruleCheapestAbove(fixedCandidates, calcPrice)?.let {
                return serveFixed(fixedCandidates, history, Rule.COLD_REACH_UP, it)
            }
        }
        logInternal(
            "no acceptable call for calcPrice=${calcPrice.toLogString()} (cold=$cold)",
        )
        return null
    }

    /**
     * Extracts the floor price from every Fixed slot in the pool. All other
     * call types are filtered out. Negative floors are preserved but emitted
     * as an internal error log.
     */
    private fun collectFixedCandidates(
        context: PriceDiscoveryContext,
    ): List<Pair<AdCall, BigDecimal>> =
        context.poolAdCalls.mapNotNull { call ->
            when (val type = call.callType) {
                is AdCallType.Fixed -> {
                    // A negative floor is only logged; it still competes in every rule like any
                    // other floor.
                    if (type.floorPrice.signum() < 0) {
                        logInternalE(
                            "fixed slot '${call.id}' has a negative floorPrice=" +
                                type.floorPrice.toLogString(),
                        )
                    }
                    call to type.floorPrice
                }
                else -> null
            }
        }

    /**
     * Rule 1 - narrow window around calcPrice.
     *
     *   `|floor - calcPrice| <= calcPrice * snapPercent`
     *
     * Pick the candidate whose floor is closest to calcPrice in absolute
     * BigDecimal distance (exact). Tie-broken by lower floorPrice, then by
     * the source list's first-occurrence order (which is what `minWithOrNull`
     * preserves for equal keys).
     */
    private fun ruleClosestInWindow(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // With calcPrice 10 and snapPercent 0.1 the distance is 1.0, so floors 9.5 and 10.5 both
        // qualify at distance 0.5, and the tie goes to 9.5. A negative calcPrice gives a negative
        // distance, so nothing passes.
        val distance = calcPrice.multiply(snapMultiplier)
        return candidates
            .filter { (_, price) ->
                val delta = price.subtract(calcPrice)
                // compareTo ignores scale, so 1.0 and 1.00 count as the same distance.
                delta.abs().compareTo(distance) <= 0
            }
            .minWithOrNull(
                compareBy(
                    { it.second.subtract(calcPrice).abs() },
                    { it.second },
                ),
            )
    }

    /**
     * Rule 2 - wider window when nothing lives in rule-1's band.
     *
     *   `bottomPrice = calcPrice * (1 - snapPercentWide)`
     *   `topPrice    = calcPrice`
     *
     * Pick the highest floor inside `[bottomPrice, topPrice]`.
     */
    private fun ruleHighestInWideWindow(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // With calcPrice 10 and snapPercentWide 0.2 the bottom is 8. Because rule 1 already
        // failed, with snapPercent 0.1 the floors that can match here lie in [8, 9).
        val bottom = calcPrice.multiply(wideRemainder)
        return candidates
            .filter { (_, price) ->
                price.compareTo(calcPrice) <= 0 && price.compareTo(bottom) >= 0
            }
            .maxWithOrNull(compareBy { it.second })
    }

    /**
     * Rule 4 - any floor at or below calcPrice.
     *
     * Picks the highest-floor candidate whose floor is `<= calcPrice`.
     */
    private fun ruleHighestBelow(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? =
        candidates
            .filter { (_, price) -> price.compareTo(calcPrice) <= 0 }
            .maxWithOrNull(compareBy { it.second })

    /**
     * Rule 5 - cold-start reach-up. Only fires when the context reports no
     * active calls. Serves a fixed slot at the lowest floor strictly above
     * `calcPrice`.
     */
    private fun ruleCheapestAbove(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? =
        candidates
            .filter { (_, price) -> price.compareTo(calcPrice) > 0 }
            .minWithOrNull(compareBy { it.second })

    // -------- Step-past-tried descent --------

    /**
     * Serve a fixed-slot rule's [selected] pick through the no-fill
     * [history]: if a pick at that price was already tried since the last
     * fill, descend via [stepPastTried]. Returns the final pick and records
     * its price into [history]. A step-down represents a fallback serve, so
     * the *original* rule label leads that log line.
     */
    private fun serveFixed(
        candidates: List<Pair<AdCall, BigDecimal>>,
        history: NoFillHistory,
        rule: Rule,
        selected: Pair<AdCall, BigDecimal>,
    ): Pair<AdCall, BigDecimal> {
        // When nothing in history matches, this is the rule's own pick unchanged.
        val served = stepPastTried(candidates, history, selected)
        // Descent only moves to strictly lower floors, so any change in price means a step-down
        // happened.
        if (served.second.compareTo(selected.second) != 0) {
            logInternal(
                "${rule.label}: '${selected.first.id}' at ${selected.second.toLogString()} " +
                    "was already tried since the last fill; stepped down to " +
                    "'${served.first.id}' at ${served.second.toLogString()}",
            )
        } else {
            logInternal("${rule.label}: -> '${served.first.id}' at ${served.second.toLogString()}")
        }
        // The served floor is recorded after descent, so a later selection with the same history
        // treats it as tried.
        history.record(served.second)
        return served
    }

    /**
     * Descend to the highest floor strictly below the current pick while
     * [history] contains the current pick's floor, up to the history's
     * search depth. Returns the first pick not already tried, or the last
     * attempted pick once the depth is exhausted or nothing lies below.
     */
    private fun stepPastTried(
        candidates: List<Pair<AdCall, BigDecimal>>,
        history: NoFillHistory,
        selected: Pair<AdCall, BigDecimal>,
    ): Pair<AdCall, BigDecimal> {
        var current = selected
        var steps = 0
        // searchDepth caps the step-downs, and a depth of 0 never descends. With floors 10, 8 and
        // 6, a history holding 10 and 8, and depth 1, the loop steps once to 8 and stops there
        // even though 8 was tried.
        while (steps < history.searchDepth && history.contains(current.second)) {
            // When no floor lies below, the break leaves current as the last attempted pick.
            val below = candidates
                .filter { (_, price) -> price.compareTo(current.second) < 0 }
                .maxWithOrNull(compareBy { it.second })
                ?: break
            current = below
            steps++
        }
        return current
    }

    /**
     * Clamps percent-style tuning parameters into $[min, 1]$. NaN falls back
     * to the lower bound rather than being silently propagated into
     * downstream BigDecimal arithmetic; any non-NaN out-of-range value is
     * clipped and logged so the consumer can spot misconfigured thresholds.
     */
    private fun clamp(value: Double, min: Double, name: String): Double {
        // Infinities are clipped to min or 1 like any other out-of-range value.
        val sanitized = if (value.isNaN()) min else value.coerceIn(min, 1.0)
        // NaN never equals itself, so a NaN input is always logged.
        if (sanitized != value) {
            logInternalE("$name=$value is outside [$min, 1], clamped to $sanitized")
        }
        return sanitized
    }

    private fun logInternal(msg: String) {
        // Debug level is used for routine selection tracing.
        YoLog.d(LOG_COMPONENT, msg)
    }

    private fun logInternalE(msg: String) {
        // Error level is used for configuration and data problems such as clamped factors or
        // negative floors.
        YoLog.e(LOG_COMPONENT, msg)
    }

    /**
     * There is no rule 3 entry because the dynamic path never goes through serveFixed.
     */
    private enum class Rule(val label: String) {
        NARROW_WINDOW("rule 1"),
        WIDE_WINDOW("rule 2"),
        HIGHEST_BELOW("rule 4"),
        COLD_REACH_UP("rule 5"),
    }

    private companion object {
        /**
         * The component tag shared by both log helpers.
         */
        const val LOG_COMPONENT = "CallSelector"
    }
}
