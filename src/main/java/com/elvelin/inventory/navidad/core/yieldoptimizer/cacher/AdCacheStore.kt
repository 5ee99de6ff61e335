/*
 * The cacher's bookkeeping of its ad calls: the pool it may call, the calls loading now, the
 * loaded ads waiting in the cache and the cached ads already shown. Used only from the cacher's
 * drain loop, so it is not synchronized.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.sirius.api.AdInfo
import java.math.BigDecimal

/** An ad call loading now, at [requestedPrice], with the adapter instance made for it. */
data class ActiveAdCall(val adCall: AdCall, val requestedPrice: BigDecimal, val adapter: AdAdapter)

/** A loaded ad: what it was requested at and, when known, the eCPM it filled at. */
data class CachedAd(
    val adCall: AdCall,
    val adapter: AdAdapter,
    val adInfo: AdInfo,
    val cachedAtMillis: Long,
    val requestedPrice: BigDecimal,
    val fillPriceEcpm: BigDecimal?,
) {
    fun isExpired(nowMillis: Long): Boolean = nowMillis - cachedAtMillis >= adCall.maxAge.inWholeMilliseconds

    /** The fill price, else the (positive) price it was requested at. */
    fun effectivePrice(): BigDecimal? = fillPriceEcpm ?: requestedPrice.takeIf { it.signum() > 0 }
}

class AdCacheStore(adCalls: List<AdCall>) {
    private var pool: List<AdCall> = adCalls
    private val pending = mutableListOf<ActiveAdCall>()
    private val cached = mutableListOf<CachedAd>()
    private val shown = mutableListOf<CachedAd>()

    val cachedSnapshot: List<CachedAd> get() = cached.toList()
    val pendingSize: Int get() = pending.size
    val cachedSize: Int get() = cached.size
    val isCacheEmpty: Boolean get() = cached.isEmpty()

    fun pendingSnapshot(): List<ActiveAdCall> = pending.toList()

    fun updatePool(adCalls: List<AdCall>) {
        pool = adCalls
    }

    fun acquire(activeAdCall: ActiveAdCall) {
        pending.add(activeAdCall)
    }

    fun release(adCallId: String): ActiveAdCall? = pending.removeFirstOrNull { it.adCall.id == adCallId }

    fun isPendingByIdentity(adapter: AdAdapter): Boolean = pending.any { it.adapter === adapter }

    /** Moves the pending call to the cache; null when the call is no longer pending. */
    fun cacheAd(adCallId: String, adInfo: AdInfo, fillPriceEcpm: BigDecimal?, nowMillis: Long): CachedAd? {
        val active = release(adCallId) ?: return null
        return CachedAd(active.adCall, active.adapter, adInfo, nowMillis, active.requestedPrice, fillPriceEcpm)
            .also { cached.add(it) }
    }

    fun cacheRemove(adCallId: String): CachedAd? = cached.removeFirstOrNull { it.adCall.id == adCallId }

    fun shownRemove(adCallId: String): CachedAd? = shown.removeFirstOrNull { it.adCall.id == adCallId }

    /** Moves a cached ad to the shown ones. */
    fun markShown(adCallId: String): CachedAd? = cacheRemove(adCallId)?.also { shown.add(it) }

    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }

    /** The requested price of a filled (cached or shown) ad call. */
    fun requestedPriceForFilled(adCallId: String): BigDecimal? =
        (cached + shown).firstOrNull { it.adCall.id == adCallId }?.requestedPrice

    fun cachedSummary(): String = cached.joinToString(prefix = "[", postfix = "]") {
        "${it.adCall.id}@${it.effectivePrice().toLogString()}"
    }

    /**
     * The pool is the ad calls not loading, cached or shown now; those are the active ones. The
     * cached prices are the effective prices of the cached ads.
     */
    fun toPriceDiscoveryContext(): PriceDiscoveryContext {
        val active = pending.map { it.adCall } + cached.map { it.adCall } + shown.map { it.adCall }
        val activeIds = active.map { it.id }.toSet()
        return PriceDiscoveryContext(
            pool = pool.filter { it.id !in activeIds },
            active = active,
            cachedPrices = cached.mapNotNull { it.effectivePrice() },
        )
    }

    private inline fun <T> MutableList<T>.removeFirstOrNull(predicate: (T) -> Boolean): T? {
        val index = indexOfFirst(predicate)
        return if (index >= 0) removeAt(index) else null
    }
}
