/*
 * Chooses the price for the next dynamic ad call by scaling a base price (the persisted last known
 * price, or else the default) by one search point. It learns from results reported through update.
 * next, update, clearState and makeEventData all synchronize on one lock and share the index, the
 * last known price and the penalty box, and the private helpers rely on that lock already being
 * held. An effective fill stores its price in the state store and restarts the walk from the last
 * search point.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Generic price discovery based on the last known price.
 *
 * Requested prices are the last known price (or the default price) multiplied by a search point; the search
 * points are walked from the last one towards the first one and then start over. The process of price
 * discovery does not escalate search index on results by itself. It is client's responsibility to update
 * the price discovery with the results.
 */
internal class GenericDynamicPriceDiscovery(
    searchPoints : List<Double>,
    private val defaultPrice: BigDecimal,
    private val adUnitId: String,
    private val stateStore: PriceDiscoveryStateStore,
    penaltyBoxForced : Boolean = false,
) : PriceDiscovery {

    /**
     * Converted once with BigDecimal.valueOf, which goes through the double's shortest decimal
     * string, so 0.8 becomes exactly 0.8 rather than its binary expansion.
     */
    private val searchPoints: List<BigDecimal>

    /**
     * Derived from adUnitId, so each ad unit persists its own last known price.
     */
    private val lastKnownPriceKey : String

    /**
     * Null until a price is learned or restored; nextInternal then falls back to defaultPrice.
     */
    private var lastKnownPrice: BigDecimal?
    // index of the next search point to use, size - 1 is initialized index
    private var index : Int

    private val penaltyBox : PenaltyBox

    private val lock = Any()

    init {
        // An empty list is rejected because the index and the cold path both need at least element
        // 0.
        if (searchPoints.isEmpty()) throw IllegalArgumentException("searchPoints must not be empty")
        this.searchPoints = searchPoints.map { BigDecimal.valueOf(it) }
        this.lastKnownPriceKey = PriceDiscoveryStateStore.dynamicLastKnownPriceKey(this.adUnitId)
        // Restoring from the store lets a learned price outlive this instance.
        this.lastKnownPrice = this.stateStore.getBigDecimal(this.lastKnownPriceKey)
        this.index = this.searchPoints.size - 1
        this.penaltyBox = PenaltyBox(penaltyBoxForced)
        logInternal("init search: " +
            "searchPoints=${this.searchPoints.toLogString()}, " +
            "defaultPrice=${this.defaultPrice.toLogString()}, " +
            "adUnitId=${this.adUnitId}, " +
            "persistedLastKnownPrice=${this.lastKnownPrice.toLogString()}"
        )
    }

    override fun clearState() = synchronized(this.lock) {
        this.lastKnownPrice = null
        this.resetIndex()
        // Removing the persisted entry as well means a new instance for this ad unit starts from
        // defaultPrice.
        this.stateStore.remove(this.lastKnownPriceKey)
        this.logInternal("clearState: lastKnownPrice cleared, index reset")
    }

    override fun next(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal
    ): Pair<AdCall, BigDecimal>? = synchronized(this.lock) {
        // With no active calls, the cold path always uses search point 0 and leaves the index
        // untouched; otherwise the walk advances.
        if (context.anyActiveCalls()) this.nextNormal(context, floorPrice) else this.nextCold(context, floorPrice)
    }

    override fun update(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: AdCallResult
    ) = synchronized(this.lock) {
        this.logInternal("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()}, result=$result")

        this.penaltyBox.record(requestedPrice, result)

        // Translate the outcome into "effective fill data".
        val (normalizedFill, isEffectiveFill) = when (result) {
            is AdCallResult.Fill -> {
                // A fill counts as effective when PenaltyBox.isInformative accepts the requested
                // and filled pair, or when the penalty box is inactive; a no-fill never does, so
                // it only reaches the penalty box record.
                result.price to (PenaltyBox.isInformative(requestedPrice, result.price) || !this.penaltyBox.isActive())
            }
            AdCallResult.NoFill -> {
                null to false
            }
        }

        this.logInternal("update: adCallID=$adCallId, penaltyBoxActive=${this.penaltyBox.isActive()}, effectiveFilled=$isEffectiveFill")

        if (!isEffectiveFill) {
            return@synchronized
        }

        var newLastKnownPrice = normalizedFill ?: requestedPrice

        // without a fill price, the requested price is taken only if it's higher than the last known
        val oldLastKnownPrice = this.lastKnownPrice
        // Example: with a last known price of 1.50 and a request of 1.20 that has no fill price,
        // 1.20 is at most 1.50, so nothing changes; with no last known price, any positive request
        // is taken.
        if (normalizedFill == null && newLastKnownPrice.compareTo(oldLastKnownPrice ?: BigDecimal.ZERO) <= 0) {
            return@synchronized
        }

        this.lastKnownPrice = newLastKnownPrice
        this.stateStore.putBigDecimal(this.lastKnownPriceKey, newLastKnownPrice)
        // After a new price is learned, the walk restarts from the last search point.
        this.resetIndex()
        this.logInternal("update fill: " +
            "newLastKnownPrice=${newLastKnownPrice.toLogString()}, newIndex=$index"
        )
    }

    /**
     * Taken under the lock, so all values come from one consistent state.
     */
    override fun makeEventData() = synchronized(this.lock) {
        mapOf(
            "t" to "search",
            "sP" to this.searchPoints,
            "dP" to this.defaultPrice,
            "lKP" to this.lastKnownPrice,
            "i" to this.index,
        )
    }

    private fun nextCold(context: PriceDiscoveryContext, floorPrice: BigDecimal) : Pair<AdCall, BigDecimal>? {
        this.logInternal("next cold")
        return this.nextInternal(context, floorPrice, 0)
    }

    private fun nextNormal(context: PriceDiscoveryContext, floorPrice: BigDecimal) : Pair<AdCall, BigDecimal>? {
        this.logInternal("next normal")
        // This call uses the current index, then the index moves one step toward 0 and wraps to
        // size - 1 after 0; with three points, successive calls use 2, 1, 0, 2.
        val index = this.index
        if (index == 0) {
            this.resetIndex()
        } else {
            this.index = index - 1
        }
        this.logInternal("advance index: prev=$index, newIndex=${this.index}")
        val priceAndCall = this.nextInternal(context, floorPrice, index)
        if (priceAndCall == null) {
            // Restoring the index when no call is returned keeps a failed attempt from consuming a
            // search point.
            this.index = index
            this.logInternal("reverting index back to $index (no call available)")
        }
        return priceAndCall
    }

    private fun nextInternal(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
        nextIndex: Int
    ) : Pair<AdCall, BigDecimal>? {
        this.logInternal("next internal: nextIndex=$nextIndex, floorPrice=${floorPrice.toLogString()}, context=$context")

        // calculate price, handle for potential edge cases
        val baseKnownPrice = this.lastKnownPrice ?: this.defaultPrice
        val searchPoint = this.searchPoints[nextIndex]

        // Example: a base of 2.00 times point 0.8 gives 1.60; a floor of 1.70 lifts it to 1.70,
        // and a highest cached price of 1.90 below lifts it further to 1.90.
        val resolvedPrice = baseKnownPrice.multiply(searchPoint).max(floorPrice)
        this.logInternal("next internal: requestedPrice=${resolvedPrice.toLogString()}")
        // check if we have any higher-priced cached ads
        val highestCachedPrice = context.highestCachedPrice
        val requestedPrice = if (highestCachedPrice != null) {
            this.logInternal("next internal: highestCachedPrice=${highestCachedPrice.toLogString()}")
            resolvedPrice.max(highestCachedPrice)
        } else {
            resolvedPrice
        }

        val call = context.randomAdCall
            ?: return null.also { this.logInternal("next internal: no ad call in pool") }
        this.logInternal("next internal: adCallID=${call.id}")

        // Only Dynamic calls are priced; a Fixed call yields null, which nextNormal treats like an
        // empty pool.
        return when (val callType = call.callType) {
            AdCallType.Dynamic -> call to requestedPrice
            is AdCallType.Fixed -> { // ignore fixed calls
                logInternalE("next internal: fixed calls not supported, adCallID=${call.id}")
                null
            }
        }
    }

    private fun resetIndex() {
        this.index = this.searchPoints.size - 1
    }

    private fun logInternal(log: String) {
        YoLog.d("GenericDynamicPriceDiscovery", log)
    }

    private fun logInternalE(log: String) {
        YoLog.e("GenericDynamicPriceDiscovery", log)
    }
}
