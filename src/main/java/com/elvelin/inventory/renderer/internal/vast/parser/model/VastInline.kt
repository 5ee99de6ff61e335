package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/** The InLine part of an ad: the one that holds the media. */
internal class VastInline(node: Node) {
    private val _errorUrls = mutableListOf<String>()
    val errorUrls: List<String> = _errorUrls

    private val _impressionUrls = mutableListOf<String>()
    val impressionUrls: List<String> = _impressionUrls

    private val _creatives = mutableListOf<VastCreative>()
    val creatives: List<VastCreative> = _creatives

    /** The raw Extensions and AdVerifications nodes, for the measurement verification scripts. */
    val extensions: List<Node>?

    init {
        val extensionNodes = mutableListOf<Node>()
        node.parseChildNodes { name, child ->
            when (name) {
                "Error" -> child.getTextContentOrNull()?.let(_errorUrls::add)
                "Impression" -> child.getTextContentOrNull()?.let(_impressionUrls::add)
                "Creatives" -> child.parseChildNodes { creativeName, creative ->
                    if (creativeName == "Creative") _creatives.add(VastCreative(creative))
                }
                "Extensions", "AdVerifications" -> extensionNodes.add(child)
            }
        }
        extensions = extensionNodes.takeIf { it.isNotEmpty() }
    }

    /** Adds a wrapper's impression, error and tracking data: the wrapper's ad tag led here. */
    fun appendDataFromVastWrapper(wrapper: VastWrapper) {
        _errorUrls.addAll(wrapper.errorUrls)
        _impressionUrls.addAll(wrapper.impressionUrls)
        wrapper.creatives.forEach { wrapperCreative ->
            _creatives.forEach { it.appendDataFromOtherVastCreative(wrapperCreative) }
        }
    }
}
