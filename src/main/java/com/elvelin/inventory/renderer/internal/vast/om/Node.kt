/*
 * Extracts Open Measurement verification entries from VAST DOM nodes and turns them into
 * verification script resources. parseAdVerificationsExtension picks the node path by VAST version
 * and builds OMVerificationParameters from each Verification element's vendor attribute, script
 * URL and parameters text. Text is read through getNodeValue, which returns the first non-blank
 * character-data child, trimmed. getVerificationScripts then maps the parsed entries to
 * VerificationScriptResource objects. The private NodeList helpers give collection-style iteration
 * over DOM child lists.
 */
package com.elvelin.inventory.renderer.internal.vast.om

import com.elvelin.inventory.renderer.utils.logger.RLog
import com.iab.omid.library.aurion11.adsession.VerificationScriptResource
import java.net.URL
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import org.w3c.dom.CharacterData
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Versions are compared as numbers, so 4.0 takes the nested Extensions path and 4.1 or 4.2 takes
 * the direct AdVerifications path.
 */
private const val VAST_NEW_VERIFICATION_VERSION = 4.1

fun parseAdVerificationsExtension(
    inLineExtensions: List<Node>?,
    version: Double
): List<OMVerificationParameters> {
    // Before VAST 4.1 the verifications are nested in Extensions/Extension/AdVerifications
    return if (version < VAST_NEW_VERIFICATION_VERSION) {
        // On this path a Verification with a malformed JavaScriptResource URL still yields an
        // entry, with a null URL, because getVerificationParameters only logs the failure.
        inLineExtensions
            ?.asSequence()
            ?.filter { it.nodeName == "Extensions" }
            ?.map { extensionsNode ->
                extensionsNode.childNodes.filter { it.nodeName == "Extension" }
            }?.flatten()
            ?.map { extensionNode ->
                extensionNode.childNodes
                    .filter { it.nodeName == "AdVerifications" }
                    .map { adVerificationNode ->
                        adVerificationNode.childNodes
                            .filter { it.nodeName == "Verification" }
                    }.flatten()
            }?.flatten()?.toList()
            ?.mapNotNull { verificationNode ->
                getVerificationParameters(verificationNode)
            }.orEmpty()
    } else {
        // On this path a Verification is dropped entirely when it has no JavaScriptResource, when
        // that resource has no non-blank text, or when its URL fails to parse.
        inLineExtensions?.filter { it.nodeName == "AdVerifications" }?.map {
            it.childNodes.filter { it.nodeName == "Verification" }
        }?.flatten()?.mapNotNull {
            // The vendor attribute is optional and stays null when absent.
            val vendorKey = it.attributes?.getNamedItem("vendor")?.nodeValue
            val verificationParameters = it.childNodes.firstOrNull {
                it.nodeName == "VerificationParameters"
            }?.let { getNodeValue(it) }
            val javaResource = it.childNodes.firstOrNull {
                it.nodeName == "JavaScriptResource"
            }
            val scriptUrl = javaResource?.let { getNodeValue(it) }

            if (javaResource != null && scriptUrl != null) {
                try {
                    OMVerificationParameters(vendorKey, URL(scriptUrl), verificationParameters)
                } catch (t: Throwable) {
                    RLog.e(RLog.Tag.OM, "[OpenMeasurement] Failed to create an URL.", t)
                    null
                }
            } else {
                null
            }
        }.orEmpty()
    }
}

/**
 * Each entry is matched in order. An entry with a vendor, a URL and parameters gets a
 * parameterized resource. An entry with only a URL, or with a URL and a vendor but no parameters,
 * gets a resource without parameters, and its vendor is not passed on. An entry with no URL is
 * skipped.
 */
fun List<OMVerificationParameters>.getVerificationScripts(): List<VerificationScriptResource> {
    return this.mapNotNull { verificationParameter ->
        when {
            verificationParameter.vendor != null &&
                verificationParameter.vendorUrl != null &&
                verificationParameter.paramsVal != null -> {
                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    verificationParameter.vendor,
                    verificationParameter.vendorUrl,
                    verificationParameter.paramsVal
                )
            }

            verificationParameter.vendorUrl != null -> {
                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                    verificationParameter.vendorUrl
                )
            }

            else -> {
                null
            }
        }
    }
}

private fun getVerificationParameters(node: Node?): OMVerificationParameters? {
    var vendorKey: String? = null
    var scriptUrl: URL? = null
    var verificationParameters: String? = null
    if (node != null && node.nodeName == "Verification") {
        vendorKey = node.attributes?.getNamedItem("vendor")?.nodeValue

        // Repeated children overwrite earlier ones, so the last VerificationParameters wins. A
        // later malformed JavaScriptResource keeps the earlier URL, since the constructor throws
        // before the assignment.
        node.childNodes.forEach { verification ->
            if (verification.nodeName == "JavaScriptResource") {
                try {
                    scriptUrl = URL(getNodeValue(verification))
                } catch (t: Throwable) {
                    RLog.e(RLog.Tag.OM, "[OpenMeasurement] Failed to create an URL.", t)
                }
            }
            if (verification.nodeName == "VerificationParameters") {
                verificationParameters = getNodeValue(verification)
            }
        }
        return OMVerificationParameters(vendorKey, scriptUrl, verificationParameters)
    }
    // Reached for a null node or a node not named Verification.
    return null
}

/**
 * For example, a whitespace text node followed by a CDATA section is skipped, because it trims to
 * empty, and the trimmed CDATA content is returned.
 */
private fun getNodeValue(node: Node): String? {
    val childNodeList = node.childNodes ?: return null

    return childNodeList
        .firstOrNull { getCdataContentFromNode(it) != null }
        ?.let { getCdataContentFromNode(it) }
}

private fun getCdataContentFromNode(node: Node): String? {
    // CharacterData covers text, CDATA and comment nodes; element children give null here.
    val cdataContent = (node as? CharacterData)?.data?.trim()

    return cdataContent.takeUnless { it.isNullOrEmpty() }
}

@OptIn(ExperimentalContracts::class)
private inline fun NodeList.forEach(item: (Node) -> Unit) {
    contract { callsInPlace(item, InvocationKind.UNKNOWN) }
    for (i in 0 until length) {
        item(this.item(i))
    }
}

@OptIn(ExperimentalContracts::class)
private inline fun NodeList.firstOrNull(predicate: (Node) -> Boolean): Node? {
    contract { callsInPlace(predicate, InvocationKind.UNKNOWN) }
    for (i in 0 until length) {
        if (predicate(item(i))) return item(i)
    }
    return null
}

@OptIn(ExperimentalContracts::class)
private inline fun NodeList.filter(predicate: (Node) -> Boolean): List<Node> {
    contract { callsInPlace(predicate, InvocationKind.UNKNOWN) }
    val result = ArrayList<Node>()
    for (i in 0 until length) {
        // Null items are skipped here, while forEach and firstOrNull pass each item straight to
        // the lambda.
        item(i)?.let { element ->
            if (predicate(element)) result.add(element)
        }
    }
    return result
}
