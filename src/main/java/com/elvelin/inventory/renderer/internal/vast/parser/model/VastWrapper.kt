/*
 * Reads a wrapper's ad tag URI, error and impression URLs and creatives in one pass over its child
 * nodes. VastInline.appendDataFromVastWrapper later copies these lists onto the inline ad that the
 * tag led to.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/** The Wrapper part of an ad: a link to another VAST document plus its own tracking. */
internal class VastWrapper(node: Node) {
    /**
     * Set from the last VASTAdTagURI element; a blank one sets null, and with none present it
     * stays null.
     */
    var adTagUri: String? = null
        private set

    private val _errorUrls = mutableListOf<String>()
    val errorUrls: List<String> = _errorUrls

    private val _impressionUrls = mutableListOf<String>()
    val impressionUrls: List<String> = _impressionUrls

    private val _creatives = mutableListOf<VastCreative>()
    val creatives: List<VastCreative> = _creatives

    init {
        node.parseChildNodes { name, child ->
            when (name) {
                "VASTAdTagURI" -> adTagUri = child.getTextContentOrNull()
                "Error" -> child.getTextContentOrNull()?.let(_errorUrls::add)
                "Impression" -> child.getTextContentOrNull()?.let(_impressionUrls::add)
                "Creatives" -> child.parseChildNodes { creativeName, creative ->
                    if (creativeName == "Creative") _creatives.add(VastCreative(creative))
                }
            }
        }
    }
}
