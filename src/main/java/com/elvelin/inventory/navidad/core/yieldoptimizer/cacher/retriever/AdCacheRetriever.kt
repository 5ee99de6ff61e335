package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever

import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAd

/** Chooses which cached ad is served (and offered to storage) next. */
interface AdCacheRetriever {
    fun pickAd(cached: List<CachedAd>): CachedAd?
}

/** The best paying cached ad; among equal prices the one cached first. */
class SimpleRetriever : AdCacheRetriever {
    override fun pickAd(cached: List<CachedAd>): CachedAd? =
        cached.sortedBy { it.cachedAtMillis }.maxWithOrNull(compareBy(nullsFirst()) { it.effectivePrice() })
}
