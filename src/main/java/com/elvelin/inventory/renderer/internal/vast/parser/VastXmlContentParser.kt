/*
 * Parses VAST XML into a VastResponse, following wrapper chains by recursion in which depth counts
 * the wrappers followed so far. XML, version, ad-count, depth and fetch problems come back as a
 * Failure with a message instead of an exception.
 */
package com.elvelin.inventory.renderer.internal.vast.parser

import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse
import com.elvelin.inventory.networking.Http
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * Parses a VAST document. A Wrapper ad is followed: its ad tag is fetched and parsed, and the
 * wrapper's tracking is merged into the inner document.
 */
internal object VastXmlContentParser {
    /** VAST's recommended limit on wrappers followed one after another. */
    private const val MAX_WRAPPER_DEPTH = 5

    sealed class ParseResult {
        class Success(val vastResponse: VastResponse) : ParseResult()
        class Failure(val message: String) : ParseResult()
    }

    suspend fun parse(content: String): ParseResult = parse(content, 0)

    private suspend fun parse(content: String, depth: Int): ParseResult {
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(content.trim()))).documentElement
        } catch (e: Exception) {
            return ParseResult.Failure("malformed XML: ${e.message}")
        }
        if (root.nodeName != "VAST") return ParseResult.Failure("root element is ${root.nodeName}, not VAST")
        val response = VastResponse(root)
        if (response.version == null) return ParseResult.Failure("no valid VAST version")
        if (response.ads.isEmpty()) return ParseResult.Failure("no ads")

        // The first ad without an inline part decides: if every ad is inline, or that ad has no
        // wrapper either, the response is returned as is.
        val wrapper = response.ads.firstOrNull { it.vastInline == null }?.vastWrapper ?: return ParseResult.Success(response)
        // Depths 0 to 4 may follow a wrapper, so at most five fetches happen; a sixth wrapper in
        // the chain fails.
        if (depth >= MAX_WRAPPER_DEPTH) return ParseResult.Failure("too many wrappers")
        val adTagUri = wrapper.adTagUri ?: return ParseResult.Failure("wrapper without VASTAdTagURI")
        val wrapped = try {
            Http.makeGetRequest(adTagUri)
        } catch (e: Exception) {
            return ParseResult.Failure("wrapped ad tag not fetched: ${e.message}")
        }
        // Any status other than 200 leaves body null and fails with that code.
        val body = wrapped.body ?: return ParseResult.Failure("wrapped ad tag answered ${wrapped.code}")
        // On success the outer wrapper's data is appended to the inner response, so tracking
        // builds up from the innermost document outward.
        return when (val inner = parse(body, depth + 1)) {
            is ParseResult.Success -> inner.also { it.vastResponse.appendDataFromOtherVastResponse(response) }
            is ParseResult.Failure -> inner
        }
    }
}
