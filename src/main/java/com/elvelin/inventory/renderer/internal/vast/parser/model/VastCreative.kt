/*
 * Models one creative: its adID attribute, an optional linear part, an optional non-linear part
 * and any number of companions. Children go through onChildNode, which also walks a CompanionAds
 * element, so its Companion children are collected alongside any Companion found directly.
 * appendDataFromOtherVastCreative carries another creative's data into the matching parts of this
 * one.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.VastModelParser
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastCreative(node: Node) {

    var creativeId: String? = null
        private set

    var linear: VastLinear? = null
        private set

    var nonLinear: VastNonLinear? = null
        private set

    private val _companionAds: MutableList<VastCompanion> = mutableListOf()
    val companionAds: List<VastCompanion> = _companionAds

    init {
        node.parseAttributes { attributeName, value ->
            when (attributeName) {
                // Creative ad id
                "adID" -> {
                    creativeId = value
                }

                // Default case
                else -> {
                    // Do nothing for other attributes
                }
            }
        }

        node.parseChildNodes { childNodeName, childNode ->
            onChildNode(childNodeName, childNode)
        }
    }

    fun appendDataFromOtherVastCreative(vastCreative: VastCreative) {
        vastCreative.linear?.let {
            // Linear and non-linear data is merged only when both creatives have that part.
            linear?.appendDataFromOtherVastLinear(it)
        }

        vastCreative.nonLinear?.let {
            nonLinear?.appendDataFromOtherNonLinear(it)
        }

        // Every companion of the other creative is merged into every companion here: with 2 here
        // and 3 in the other, each of the 2 receives the tracking of all 3.
        vastCreative.companionAds.forEach { otherCompanionAd ->
            _companionAds.forEach { companionAd ->
                companionAd.appendDataFromOtherVastCompanion(otherCompanionAd)
            }
        }
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            // Linear node
            "Linear" -> {
                linear = VastLinear(node = childNode)
            }

            // NonLinearAds node
            "NonLinearAds" -> {
                nonLinear = VastNonLinear(childNode)
            }

            // Single companion node
            "Companion" -> {
                _companionAds.add(VastCompanion(childNode))
            }

            // Companion Ads node
            "CompanionAds" -> {
                // Recurses with the same handler, so nested Companion nodes are added to
                // _companionAds.
                VastModelParser.parseChildNodes(childNode, ::onChildNode)
            }
        }
    }
}
