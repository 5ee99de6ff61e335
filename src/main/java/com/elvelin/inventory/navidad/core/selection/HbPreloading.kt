/*
 * What the header-bidding selectors and blocks run before they load: the processors' own preload
 * and the bidder tokens (RTB impression extensions) of the bidders a loader asks.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs every processor's preLoad in turn, off the caller's thread so a timeout can cut it. */
suspend fun preLoadProcessorsBlock(
    processors: List<AdSelectorProcessor>,
    selectionContext: SelectionContext,
    activity: Activity
) {
    processors.forEachIndexed { index, processor ->
        runInterruptible(Dispatchers.IO) {
            processor.preLoad(selectionContext, selectionContext.selectorControllerContext, activity, index)
        }
    }
}

/** Fetches the tokens of the processor's bidders into the selector's token cache. */
suspend fun BaseHybridMediation01AdSelector.preloadHBTokensBlock(
    activity: Activity,
    processor: AdSelectorProcessor,
    adAdapters: List<AdAdapter>
) = collectHbTokens(activity, processor, adAdapters, rtbImpressionExtension)

/**
 * For each bidder of the processor's RTB adapter (keyed by bidder name) that has no token in the
 * cache yet, asks the adapter of that bidder network for its impression extension.
 */
internal suspend fun collectHbTokens(
    activity: Activity,
    processor: AdSelectorProcessor,
    adAdapters: List<AdAdapter>,
    cache: MutableMap<String, Any>
) {
    val bidderKeys = (processor.adAdapter as? RtbAdAdapter)?.rtbBidderPayloadMap?.keys ?: return
    adAdapters.filter { it.adNetworkName in bidderKeys && it.adNetworkName !in cache }
        .forEach { bidder ->
            (bidder as? RtbAdAdapter)?.getRtbImpressionExtension(activity)
                ?.filterValues { it != null }
                ?.takeIf { it.isNotEmpty() }
                ?.let { cache[bidder.adNetworkName] = it }
        }
}
