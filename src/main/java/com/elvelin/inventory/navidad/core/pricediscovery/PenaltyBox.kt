package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Watches the recent fills for networks that ignore the requested floor (fill below the requested
 * price). While the box is active, only informative fills should move a learned price. A forced
 * box is always active.
 */
class PenaltyBox(private val forced: Boolean) {
    private val recentPenalties = ArrayDeque<Boolean>()

    /** Only fills with a known price tell whether the floor was paid; the others are not recorded. */
    fun record(requestedPrice: BigDecimal, result: AdCallResult) {
        val price = (result as? AdCallResult.Fill)?.price ?: return
        recentPenalties.addLast(!isInformative(requestedPrice, price))
        if (recentPenalties.size > WINDOW) recentPenalties.removeFirst()
    }

    fun isActive(): Boolean = forced || recentPenalties.count { it } >= THRESHOLD

    companion object {
        const val WINDOW = 10
        const val THRESHOLD = 3

        /** A fill tells the real price when its price is known and not below the requested floor. */
        fun isInformative(requestedPrice: BigDecimal, fillPrice: BigDecimal?): Boolean =
            fillPrice != null && fillPrice >= requestedPrice
    }
}
