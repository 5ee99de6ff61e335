/*
 * Models the root response: its version attribute and one VastAd per Ad child, in parse order.
 * appendDataFromOtherVastResponse copies another response's error URLs and folds each of its ads
 * into the ad at the same index here.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import com.elvelin.inventory.renderer.utils.logger.RLog
import org.w3c.dom.Node

internal class VastResponse(node: Node) {

    private var _version: String? = null

    private val _ads: MutableList<VastAd> = mutableListOf()
    val ads: List<VastAd> = _ads

    private val _errorUrls: MutableList<String> = mutableListOf()
    val errorUrls: List<String> = _errorUrls

    val version: Double?
        get() = try {
            _version?.toDouble()
        } catch (e: Exception) {
            RLog.d(RLog.Tag.VAST, "[VastResponse] Version parsing failed")
            null
        }

    init {
        node.parseAttributes { attributeName, value ->
            when (attributeName) {
                // VAST version
                "version" -> {
                    _version = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        node.parseChildNodes { childNodeName, childNode ->
            when (childNodeName) {
                // Ad node
                "Ad" -> {
                    _ads.add(
                        VastAd(childNode)
                    )
                }
            }
        }
    }

    fun appendDataFromOtherVastResponse(other: VastResponse) {
        // Copy error URLs
        _errorUrls.addAll(other._errorUrls)

        if (!other._ads.isEmpty()) {
            // When the counts differ, only this response's first ad is kept: 3 ads here against 1
            // there leaves one pair at index 0. After this step this list is never longer than the
            // other's, so other._ads[i] stays in range.
            if ((other._ads.size != _ads.size) && !_ads.isEmpty()) {
                val ad = _ads.first()

                _ads.clear()
                _ads.add(ad)
            }

            // Copy ads data
            for (i in 0 until _ads.size) {
                _ads[i].appendDataFromOtherVastAd(other._ads[i])
            }
        }
    }
}
