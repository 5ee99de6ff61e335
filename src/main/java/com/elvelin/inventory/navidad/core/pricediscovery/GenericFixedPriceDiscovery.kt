/*
 * Chooses the next ad call and price from a fixed order of ad call IDs, using each pool call's own
 * fixed floor price. A cursor, index, starts at the last entry of the order. While other calls are
 * active, next walks the cursor downward through the calls found in the context pool. When none
 * are active, next scans upward from the start for a floor price that meets the input. update
 * moves the cursor back to the end when a fill lands at or above it, and clearState does so
 * unconditionally. Every public method takes the same lock, so only one caller reads or writes the
 * cursor at a time.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

private const val LOG_TAG = "GenericFixedPriceDiscovery"

/**
 * Simple fixed price strategy with floor price handling as well as some basic rules when a fill arrives.
 */
internal class GenericFixedPriceDiscovery(
    adCallOrder: List<String>,
    floorPrices: Map<String, BigDecimal> = emptyMap(),
) : PriceDiscovery {

    /**
     * Snapshot of the ad call IDs; the cursor counts down through positions in this list.
     */
    private val order: List<String>
    private val floorPrices: Map<String, BigDecimal>
    /**
     * Cursor for the next normal pick; every write keeps it within 0..order.lastIndex.
     */
    private var index: Int
    private val lock = Any()

    init {
        // An empty order would make lastIndex -1 and leave no valid cursor position.
        require(adCallOrder.isNotEmpty()) {
            "adCallOrder must not be empty"
        }

        order = adCallOrder.toList()
        this.floorPrices = floorPrices.toMap()
        index = order.lastIndex

        logInternal("init: adCallOrder=$order")
    }

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()}, result=$result")

            if (result is AdCallResult.Fill) {
                val filledIndex = order.indexOf(adCallId)

                if (filledIndex != -1) {
                    val previousIndex = index
                    // A fill at or above the cursor restarts the descent from the top. For
                    // example, with order [a,b,c] and index 1 after c was picked, a fill on c (2
                    // >= 1) sets index back to 2, so c is tried again. A fill on a (0 < 1) leaves
                    // the cursor alone.
                    if (filledIndex >= index) {
                        index = order.lastIndex
                    }
                    logInternal("update fill: filledIndex=$filledIndex, previousIndex=$previousIndex, newIndex=$index")
                } else {
                    logInternalE("update: called with unknown adCallID '$adCallId'")
                }
            }
        }
    }

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? =
        synchronized(lock) {
            if (context.anyActiveCalls()) {
                nextNormal(context)
            } else {
                nextCold(context, floorPrice)
            }
        }

    private fun nextNormal(context: PriceDiscoveryContext): Pair<AdCall, BigDecimal>? {
        logInternal("next normal: context=$context")
        var currentIndex = index

        while (currentIndex >= 0) {
            val adCallID = order[currentIndex]
            val adCall = context.getAdCallByIdFromPool(adCallID)

            // Found adCall from order in context pool
            if (adCall != null) {
                // Moves the cursor one below the chosen entry and wraps to the end after position
                // 0, so with three IDs the picks go c, b, a, c.
                index = if (currentIndex > 0) currentIndex - 1 else order.lastIndex
                return when (val adCallType = adCall.callType) {
                    is AdCallType.Fixed -> {
                        logInternal(
                            "next normal: selected adCallID=$adCallID, " +
                                "floorPrice=${adCallType.floorPrice.toLogString()}, newIndex=$index"
                        )
                        adCall to adCallType.floorPrice
                    }

                    // The cursor has already moved past this call, so the next normal pick
                    // continues below it.
                    AdCallType.Dynamic -> {
                        logInternalE("next normal: dynamic calls not supported, adCallID=$adCallID")
                        null
                    }
                }
            }
            // Call from order is not in context pool, continue with next one in order
            else {
                logInternal("next normal: adCallID=$adCallID not in pool, skipping")
                currentIndex -= 1
            }
        }

        // No suitable call found in context, so we reset the state
        index = order.lastIndex
        logInternal("next normal: no call found in pool, resetting index")
        return null
    }

    private fun nextCold(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        logInternal("next cold: inputFloorPrice=${floorPrice.toLogString()}, context=$context")
        // A cold pick discards the normal cursor, so the next normal pick begins from the end
        // again.
        val currentIndex = order.lastIndex
        index = currentIndex

        // Loop through all IDs in order and find first that has floorPrice within context
        for (adCallID in order) {
            val adCall = context.getAdCallByIdFromPool(adCallID)
            if (adCall == null) {
                logInternalE("next cold: adCallID=$adCallID not found in pool")
                continue
            }
            when (val adCallType = adCall.callType) {
                is AdCallType.Fixed -> {
                    // first call with a floor price at or above the passed one is selected
                    if (adCallType.floorPrice >= floorPrice) {
                        logInternal(
                            "next cold: selected adCallID=$adCallID, floorPrice=${adCallType.floorPrice.toLogString()}"
                        )
                        return adCall to adCallType.floorPrice
                    }
                    // continue search
                    logInternal(
                        "next cold: skipping adCallID=$adCallID, floorPrice=${adCallType.floorPrice.toLogString()} " +
                            "below inputFloorPrice=${floorPrice.toLogString()}"
                    )
                }
                // A dynamic call ends the whole scan with null, even if a later fixed call would
                // match.
                AdCallType.Dynamic -> {
                    logInternalE("next cold: dynamic calls not supported, adCallID=$adCallID")
                    // Dynamic not supported by this strategy
                    return null
                }
            }
        }

        logInternal("next cold: no call found for inputFloorPrice=${floorPrice.toLogString()}")
        return null
    }

    override fun clearState() {
        synchronized(lock) {
            index = order.lastIndex
            logInternal("clearState: index reset")
        }
    }

    override fun makeEventData(): Map<String, Any> =
        synchronized(lock) {
            // Built under the lock, so the reported index and the order come from the same moment.
            mapOf("t" to "fixed", "aCO" to order, "fP" to floorPrices, "i" to index)
        }

    private fun logInternal(log: String) {
        YoLog.d(LOG_TAG, log)
    }

    private fun logInternalE(log: String) {
        YoLog.e(LOG_TAG, log)
    }
}
