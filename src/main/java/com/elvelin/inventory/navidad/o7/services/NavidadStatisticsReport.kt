/*
 * Counts timeouts per ad unit in a process-wide map and answers totals per unit or per ad type.
 */
package com.elvelin.inventory.navidad.o7.services

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits

/**
 *  This object is used to return the current timeout counts of the SDK
 */
object NavidadStatisticsReport {
    private val timeoutsPerAdUnit: MutableMap<AdUnits, Int> by lazy { mutableMapOf() }

    /**
     * Increases the timeouts for a given [adUnit]
     *
     * @param adUnit The ad unit
     */
    fun increaseTimeout(adUnit: AdUnits) {
        val value = timeoutsPerAdUnit[adUnit]
        // The first timeout for a unit stores 1; later ones add 1 to the stored count.
        timeoutsPerAdUnit[adUnit] = value?.plus(1) ?: 1
    }

    /**
     * Returns the [adUnit] timeouts.
     *
     * @param adUnit The ad unit
     */
    fun getTimeoutsPerAdUnit(adUnit: AdUnits): Int {
        // Reads from a copy of the map and returns 0 for a unit never counted.
        return timeoutsPerAdUnit.toMap()[adUnit] ?: 0
    }

    /**
     * Return the [adType] timeouts.
     *
     * @param adType The ad type
     */
    fun getTimeoutsPerAdType(adType: AdTypes): Int {
        // Sums the counts of all units whose type matches; for example, banner units at 2 and 3
        // give 5.
        return timeoutsPerAdUnit.toMap()
            .filter { it.key.type == adType }
            .values
            .sum()
    }
}
