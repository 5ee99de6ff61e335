package com.elvelin.inventory.renderer.internal.vast.parser.model.helper

import org.w3c.dom.Node

/** Calls [block] with each attribute's name and value. */
internal fun Node.parseAttributes(block: (name: String, value: String?) -> Unit) {
    val attributes = attributes ?: return
    for (i in 0 until attributes.length) {
        val attribute = attributes.item(i)
        block(attribute.nodeName, attribute.nodeValue)
    }
}

/** Calls [onChildNodeBlock] with every child node, text and CDATA nodes included. */
internal fun Node.parseChildNodes(onChildNodeBlock: (name: String, child: Node) -> Unit) {
    val children = childNodes
    for (i in 0 until children.length) {
        val child = children.item(i)
        onChildNodeBlock(child.nodeName, child)
    }
}

/** The node's text, trimmed; null when it is blank. */
internal fun Node.getTextContentOrNull(): String? = textContent?.trim()?.takeIf { it.isNotEmpty() }

/** Appends [other]'s lists to this map's lists, key by key. */
internal fun <K, V> MutableMap<K, MutableList<V>>.mergeFrom(other: Map<K, List<V>>) {
    other.forEach { (key, values) -> getOrPut(key) { mutableListOf() }.addAll(values) }
}

internal object VastModelParser {
    fun parseChildNodes(node: Node, block: (String, Node) -> Unit) = node.parseChildNodes(block)
}
