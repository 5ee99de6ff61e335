package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal
import java.math.RoundingMode

/** Turns a discovered price into the price a dynamic ad call requests. */
object AdPriceRounding {
    data class Resolution(val requestedPrice: BigDecimal, val floorForLoader: BigDecimal?)

    /**
     * The price, at least the publisher's floor, rounded up to whole cents. The loader is given it
     * as its floor only when it reaches the minimum setting floor price threshold (when there is one).
     */
    fun resolveRequestPrice(price: BigDecimal, floorPrice: BigDecimal, minSettingFloorPriceThreshold: BigDecimal?): Resolution {
        val requested = price.max(floorPrice).setScale(2, RoundingMode.CEILING)
        val floor = requested.takeIf { minSettingFloorPriceThreshold == null || it >= minSettingFloorPriceThreshold }
        return Resolution(requested, floor)
    }
}
