/*
 * Wraps a pool of candidate ad calls, the currently active calls and a list of cached prices, and
 * answers lookups and random picks over the pool. virtualize returns a new context with
 * substituted lists instead of changing this one.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal
import kotlin.random.Random

/**
 * Context of available adcalls, active calls and cached prices.
 */
public class PriceDiscoveryContext(
    private val pool: List<AdCall>,
    private val active: List<AdCall>,
    private val cachedPrices: List<BigDecimal> = emptyList(),
) {
    public fun anyActiveCalls(): Boolean = active.isNotEmpty()

    /**
     * Linear scan that returns the first call with a matching ID, so a later duplicate is never
     * returned; null when no call matches.
     */
    public fun getAdCallByIdFromPool(id: String): AdCall? {
        for (call in pool) {
            if (call.id == id) return call
        }
        return null
    }

    public fun isAdCacheEmpty(): Boolean = cachedPrices.isEmpty()

    /**
     * Null when no prices are cached.
     */
    public val highestCachedPrice: BigDecimal? get() =
        cachedPrices.maxWithOrNull(BigDecimal::compareTo)

    public val randomAdCall: AdCall? get() = pool.randomOrNull(Random.Default)

    /**
     * Null when the pool holds no Dynamic calls.
     */
    public val randomDynamicCall: AdCall? get() {
        return pool.filter { it.callType is AdCallType.Dynamic }.randomOrNull(Random.Default)
    }

    public val poolAdCalls: List<AdCall> get() = pool

    /**
     * Omitting cachedPrices keeps this context's cached prices.
     */
    public fun virtualize(
        virtualPool: List<AdCall>,
        virtualActive: List<AdCall>,
        cachedPrices: List<BigDecimal> = this.cachedPrices,
    ): PriceDiscoveryContext =
        PriceDiscoveryContext(virtualPool, virtualActive, cachedPrices)

    override fun toString(): String =
        "PriceDiscoveryContext(poolIDs=${pool.map(AdCall::id)}, activeIDs=${active.map(AdCall::id)}, cachedPrices=${cachedPrices.toLogString()})"
}
