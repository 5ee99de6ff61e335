/*
 * The loaded ads of one ad unit (or of one loader stage), in the order they were stored. A result
 * counts as a loaded ad while its state is one of its adapter's storageLoadedStates; results in
 * an invalid state (storageLoadInvalidStates) are dropped on the next access. Each result remembers the selection that stored it, so a
 * selection can expire what it stored.
 */
package com.elvelin.inventory.navidad.core.storage

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnitResult
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.logging.logger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

open class AdStorageController(private val adUnit: AdUnits) {
    sealed class AdResultEvent {
        class Added(val adUnitResult: AdUnitResult) : AdResultEvent()
    }

    private class Entry(val result: AdUnitResult, val selectionId: Long)

    private val entries = mutableListOf<Entry>()

    private val resultAdded = MutableSharedFlow<AdResultEvent.Added>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Emits each newly stored result. */
    val onResultAdded: Flow<AdResultEvent.Added> = resultAdded.asSharedFlow()

    val storageSize: Int
        get() = validResults().size

    /** How many loaded ads of this adapter's provider are stored. */
    fun getStorageSizeForAdapter(adAdapter: AdAdapter): Int =
        validResults().count { it.adAdapter.adProviderId == adAdapter.adProviderId }

    fun createAndAddAdResult(adAdapter: AdAdapter): AdUnitResult =
        createResult(adAdapter).also { add(it) }

    /** Banners are stored as BannerAdUnitResults, which carry their show times. */
    private fun createResult(adAdapter: AdAdapter): AdUnitResult =
        if (adAdapter is BannerAdAdapter) BannerAdUnitResult(adAdapter) else AdUnitResult(adAdapter)

    /** Stores the ad the yield optimizer's cacher loaded; [callback] runs once it is consumed. */
    fun addAdCallResult(owner: AdAdapter, callback: () -> Unit) {
        createResult(owner).also {
            it.onConsumed = callback
            add(it)
        }
    }

    /**
     * The best stored result of [adProviderId] (of any provider when null), see
     * [retrieveAdResults]. Null when nothing is stored.
     */
    fun retrieveAdResult(adProviderId: String?): AdUnitResult? =
        retrieveAdResults(adProviderId)?.firstOrNull()

    /**
     * The stored, not yet invalid results of [adProviderId] (all when null), best first: by state
     * (the one being shown, then ready ones, then ending and completed ones), then by the highest
     * adapter score, then the earliest stored. Null when there are none.
     */
    fun retrieveAdResults(adProviderId: String?): List<AdUnitResult>? =
        storedResults()
            .filter { adProviderId == null || it.adAdapter.adProviderId == adProviderId }
            .sortedWith(
                compareBy<AdUnitResult> { STATE_RANK.indexOf(it.state) }
                    .thenByDescending { it.adAdapter.score ?: Double.NEGATIVE_INFINITY }
            )
            .takeIf { it.isNotEmpty() }

    /**
     * Expires the results of [adProviderId] (all providers when null) that selection
     * [selectionId] stored; selection id 0 stands for any selection.
     */
    fun expireAdResultForSelection(selectionId: Long, adProviderId: String?) {
        val expired = synchronized(entries) {
            entries.filter {
                (selectionId == 0L || it.selectionId == selectionId) &&
                    (adProviderId == null || it.result.adAdapter.adProviderId == adProviderId)
            }.also { entries.removeAll(it) }
        }
        expired.forEach { it.result.state = AdUnitResultStates.EXPIRED }
        logger().debug("$adUnit expired ${expired.size} result(s) of selection $selectionId, provider $adProviderId")
    }

    private fun add(result: AdUnitResult) {
        synchronized(entries) {
            entries.add(Entry(result, result.adAdapter.requestContext?.selectionId ?: 0L))
        }
        logger().debug("$adUnit stored ${result.adAdapter.adProviderId}, storage size $storageSize")
        resultAdded.tryEmit(AdResultEvent.Added(result))
    }

    /** The results not in an invalid state; the invalid ones are dropped. */
    private fun storedResults(): List<AdUnitResult> = synchronized(entries) {
        entries.removeAll { it.result.state in it.result.adAdapter.storageLoadInvalidStates }
        entries.map { it.result }
    }

    /** The results that count as loaded ads (state in their adapter's storageLoadedStates). */
    private fun validResults(): List<AdUnitResult> =
        storedResults().filter { it.state in it.adAdapter.storageLoadedStates }

    private companion object {
        val STATE_RANK = listOf(
            AdUnitResultStates.DISPLAYED,
            AdUnitResultStates.READY,
            AdUnitResultStates.ENDING,
            AdUnitResultStates.COMPLETED,
            AdUnitResultStates.EXPIRED,
        )
    }
}
