/*
 * Reads the backend's short-keyed inventory JSON through Json.parser into InventoryConfig and
 * checks the views built from it: legacyConfig for the selection, adUnitConfigBy for the yield
 * optimizer part, and serializedConfigAdUnits and configAdUnits for the unit lists. The first test
 * feeds one full config plus one bare ad unit and traces each short key to its named property and
 * each absent key to its default. The second shows that a bad ad unit is dropped on its own while
 * the rest of the document still parses. The third lists document-level errors that make the whole
 * parse throw.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryStrategy
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.math.BigDecimal
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inventory config as the SDK reads it from the backend's JSON (Json.parser, as the config fetcher does). */
@RunWith(RobolectricTestRunner::class)
class InventoryConfigParsingTest {

    /**
     * The non-null assertion turns a null result, which Moshi gives for a literal JSON null
     * document, into a NullPointerException, so each test works with a real InventoryConfig.
     */
    private fun parse(json: String): InventoryConfig = Json.parser.fromJson(InventoryConfig::class.java, json)!!

    @Test
    fun configIsReadAndMappedToTheLegacyShapeTheSelectionReads() {
        // The document also carries an unknown top-level key and an inactive adapter config; the
        // parse must pass over both without failing.
        val config = parse(
            """
            {"v": "b", "rFIS": 1800, "rTIS": 30.5, "nFCRE": true, "tC": {"sR": 0.1}, "lastFetchedAt": 1700000000000,
             "unknownKey": [1, 2],
             "aUs": [
              {"t": "interstitial", "n": "Main_Interstitial", "rLIS": 60, "lOFS": true,
               "dS": {"i": "BEST_RANK", "rLIS": 7, "aSTS": 4, "lCL": 2},
               "yOC": {"aCs": [{"nI": "applovin", "aC": "yo-1", "fI": "default", "fP": 1.25, "mAS": 1800}],
                       "pDC": {"t": "search", "sPs": [0.5, 1.5], "dP": 0.75}},
               "aSs": {"sel": {"sTS": 20, "aLTS": 8, "sCs": ["ad-loaded", "max-iterations"],
                 "bC": {"aBC": [{"mBI": "m1", "bII": "hb", "aF": 0.9, "aAs": [{"aC": "hb-1", "fI": "hb", "nI": "bidder"}]}]},
                 "aAs": [
                  {"aC": "applovin-int", "fI": "default", "nI": "applovin", "p": {"zoneId": "z1"}, "s": 2.5, "aLTS": 5, "fLs": ["F1"]},
                  {"aC": "switched-off", "fI": "tm", "nI": "applovin", "active": false},
                  {"aC": "rw-int", "fI": "TM", "nI": "applovin", "aT": "rewardedInterstitial"}
                 ]}}},
              {"t": "rewarded", "n": "Main_Rewarded"}
             ]}
            """
        )

        // Top-level keys map to named properties: "v" to variant and "nFCRE" to
        // nonFatalCrashReportingEnabled, while lastFetchedAt keeps its long key and its full
        // 64-bit value.
        assertEquals("b", config.variant)
        assertEquals(true, config.nonFatalCrashReportingEnabled)
        assertEquals(1700000000000L, config.lastFetchedAt)
        val legacy = config.legacyConfig
        assertEquals(1800L, legacy.refreshIntervalSeconds)
        // "rTIS" is 30.5 in the JSON but comes out as 30, so the fraction is not rounded up on the
        // way to whole seconds.
        assertEquals(30L, legacy.retryIntervalSeconds)
        // Legacy ad unit ids are the "n" names, kept in the order of the "aUs" array.
        assertEquals(listOf("Main_Interstitial", "Main_Rewarded"), legacy.adUnits.map { it.id })

        val interstitial = legacy.adUnits[0]
        assertEquals(AdTypes.INTERSTITIAL, interstitial.adUnit)
        assertEquals(60, interstitial.retryLoadInterval)
        assertTrue(interstitial.loadOnFirstSession)
        interstitial.displayStrategyConfig.let {
            // The "dS" keys i, rLIS, aSTS and lCL land in id, retryLoadInterval, adapterShowTime
            // and loadCounterLimit.
            assertEquals(listOf("BEST_RANK", 7, 4, 2), listOf(it.id, it.retryLoadInterval, it.adapterShowTime, it.loadCounterLimit))
        }
        val selector = interstitial.adSelectorConfigs.getValue("sel")
        // The JSON gives no banner reload interval, so 1000000 is the default the mapping fills
        // in.
        assertEquals(listOf(20, 8, 1000000), listOf(selector.selectorTimeout, selector.adapterLoadTimeout, selector.bannerReloadInterval))
        // Stop conditions written in lower case with hyphens come out in upper case with
        // underscores, for example "ad-loaded" becomes "AD_LOADED".
        assertEquals(listOf("AD_LOADED", "MAX_ITERATIONS"), selector.adStopConditions)
        // Only active adapter configs reach the selection, in config order.
        assertEquals(listOf("applovin-int", "rw-int"), selector.adAdapterConfigs.map { it.adProviderId })
        // Adapter keys map as nI to sdkId, fI to factoryImplementation, p to acPlacements, s to
        // score, aLTS to acLoadTimeoutValue and fLs to acFilterList.
        selector.adAdapterConfigs[0].let {
            assertEquals("applovin", it.sdkId)
            assertEquals("default", it.factoryImplementation)
            assertEquals(mapOf("zoneId" to "z1"), it.acPlacements)
            assertEquals(2.5, it.score, 0.0)
            assertEquals(5, it.acLoadTimeoutValue)
            assertEquals(listOf("F1"), it.acFilterList)
            // This adapter has no "aT" key, so its adapter type stays null rather than taking a
            // default.
            assertNull(it.acAdapterType)
        }
        // The camel-case "rewardedInterstitial" value maps to the REWARDED_INTERSTITIAL enum
        // constant.
        assertEquals(AdAdapterType.REWARDED_INTERSTITIAL, selector.adAdapterConfigs[1].acAdapterType)
        // The block config comes from "bC.aBC", and single() also asserts that exactly one block
        // was read.
        val block = selector.blockConfig!!.activeBlockConfig.single()
        assertEquals(listOf("m1", "hb", 0.9), listOf(block.mediationBlockId, block.blockId, block.adjustmentFactor))
        assertEquals(listOf("hb-1"), block.adAdapterConfigs.map { it.adProviderId })

        // The yield optimizer part: prices as BigDecimal, durations in seconds.
        val yieldOptimizer = config.adUnitConfigBy(AdUnits(AdTypes.INTERSTITIAL, "Main_Interstitial"))!!.yieldOptimizerConfig!!
        // assertEquals on BigDecimal also compares scale, so "fP": 1.25 must keep scale 2. "mAS"
        // is read as seconds, so 1800 becomes 30 minutes.
        yieldOptimizer.adAdapterConfigs.single().let {
            assertEquals(listOf("yo-1", BigDecimal("1.25"), 30.minutes), listOf(it.adCall, it.floorPrice, it.maxAge))
        }
        yieldOptimizer.priceDiscoveryConfig!!.let {
            // The strategy "search" maps to SEARCH, search points stay doubles, and only the
            // default price becomes a BigDecimal.
            assertEquals(PriceDiscoveryStrategy.SEARCH, it.type)
            assertEquals(listOf(0.5, 1.5), it.searchPoints)
            assertEquals(BigDecimal("0.75"), it.defaultPrice)
        }

        // An ad unit with nothing but its type and name gets the defaults.
        val rewarded = legacy.adUnits[1]
        // An ad unit with no "dS" gets the display defaults: BEST_RANK with 5, 3 and 3.
        assertEquals(listOf("BEST_RANK", 5, 3, 3), rewarded.displayStrategyConfig.let { listOf(it.id, it.retryLoadInterval, it.adapterShowTime, it.loadCounterLimit) })
        assertEquals(120, rewarded.retryLoadInterval)
        assertTrue(rewarded.adSelectorConfigs.isEmpty())

        // adUnitConfigBy matches on both type and name, so the rewarded unit's name asked for as
        // an interstitial finds nothing.
        assertNotNull(config.adUnitConfigBy(AdUnits(AdTypes.REWARDED, "Main_Rewarded")))
        assertNull(config.adUnitConfigBy(AdUnits(AdTypes.INTERSTITIAL, "Main_Rewarded")))
    }

    @Test
    fun malformedAdUnitsAreSkippedAndUnitsOfUnknownTypeDropped() {
        val config = parse(
            """
            {"aUs": [
              {"t": "banner"},
              {"t": "banner", "n": "B", "rLIS": "soon"},
              "not an ad unit",
              {"t": "mrec", "n": "M", "aSs": {"sel": {"aAs": "not a list"}}},
              {"t": "video", "n": "V"},
              {"t": "interstitial", "n": "I"}
            ]}
            """
        )

        // Skipped are the banner with no name, the banner whose "rLIS" is a string, the bare
        // string element, and the mrec whose adapter list is not a list. Each is dropped alone
        // while its neighbours survive.
        assertEquals(listOf("V", "I"), config.serializedConfigAdUnits.map { it.displayName })
        // The "video" unit is still serialized but is dropped from configAdUnits, so a type the
        // SDK does not know never reaches the selection.
        assertEquals(listOf("I"), config.configAdUnits.map { it.displayName })
        assertEquals(listOf("I"), config.legacyConfig.adUnits.map { it.id })
        // Keys absent from the JSON keep their defaults.
        assertEquals(3600L, config.legacyConfig.refreshIntervalSeconds)
        assertEquals(60L, config.legacyConfig.retryIntervalSeconds)
    }

    @Test
    fun malformedConfigFails() {
        // A document cut off mid-value fails with an IOException, and assertThrows accepts
        // subclasses such as an end-of-input error.
        assertThrows(IOException::class.java) { parse("""{"v": "b", "aUs": [{"t": "banner", "n": """) }
        // A top-level array where an object is expected fails as a data error, not as malformed
        // JSON.
        assertThrows(JsonDataException::class.java) { parse("""[{"v": "b"}]""") }
        // Elements of "aUs" are tolerated one by one, but the list itself may not be null.
        assertThrows(JsonDataException::class.java) { parse("""{"aUs": null}""") }
        // An object where the "aUs" list belongs is also rejected, so the per-unit tolerance does
        // not extend to the list itself.
        assertThrows(JsonDataException::class.java) { parse("""{"aUs": {"t": "banner", "n": "B"}}""") }
    }
}
