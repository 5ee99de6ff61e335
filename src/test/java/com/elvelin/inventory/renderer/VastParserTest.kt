/*
 * Parses VAST XML, served where needed by a loopback VastFixture, with VastXmlContentParser, then
 * picks a media config with VastCreativePicker. The tests cover following a wrapper and merging
 * its tracking, keeping an event that has an offset, choosing a media file by screen size and
 * orientation, and skipping a companion that has no resource.
 */
package com.elvelin.inventory.renderer

import com.elvelin.inventory.renderer.internal.vast.parser.VastXmlContentParser
import com.elvelin.inventory.renderer.internal.vast.parser.VastXmlContentParser.ParseResult
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastParserTest {
    /**
     * Each test instance starts its own fixture server, and tearDown shuts it down.
     */
    private val fixture = VastFixture()
    private val base = fixture.base

    @After
    fun tearDown() = fixture.shutdown()

    /**
     * The parser is a suspend function, so runBlocking waits for it, including any wrapper fetch.
     */
    private fun parse(xml: String) = runBlocking { VastXmlContentParser.parse(xml) }

    /**
     * The cast throws on a failed parse, so any test using this helper fails unless parsing
     * succeeds.
     */
    private fun response(xml: String) = (parse(xml) as ParseResult.Success).vastResponse

    /**
     * The wrapper's tag URI points at a fixture path and adds its own impression and start
     * tracking on top of the inline ad's.
     */
    private fun wrapper(tag: String) = """<VAST version="3.0"><Ad><Wrapper><VASTAdTagURI>$base/$tag</VASTAdTagURI>
        <Impression>$base/wrapper-impression</Impression><Creatives><Creative><Linear><TrackingEvents>
        <Tracking event="start">$base/wrapper-start</Tracking></TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>"""

    @Test
    fun wrapperIsFollowedAndItsTrackingJoinsTheInlineAd() {
        // The key carries a leading slash because the fixture matches it against the request path.
        fixture.documents["/inline.xml"] = fixture.vast()
        val config = VastCreativePicker(Orientation.LANDSCAPE, 1280, 720)
            .pickVastMediaConfigFromVastResponse(response(wrapper("inline.xml")))!!
        // The inline ad's URLs come first and the wrapper's are appended after them.
        assertEquals(listOf("$base/impression", "$base/wrapper-impression"), config.impressionUrls)
        assertEquals(listOf("$base/start", "$base/wrapper-start"), config.trackingEventMap[TrackingEvent.START])
        // The fixture answers "/missing" with a 404, so the wrapper chain cannot resolve and the
        // parse fails.
        assertTrue(parse(wrapper("missing.xml")) is ParseResult.Failure)
    }

    @Test
    fun trackingWithAnOffsetKeepsItsEvent() {
        // Only the start tracking element gains an offset attribute; it must still be filed under
        // START.
        val xml = fixture.vast().replace("<Tracking event=\"start\">", "<Tracking event=\"start\" offset=\"00:00:01\">")
        val config = VastCreativePicker(Orientation.LANDSCAPE, 1280, 720).pickVastMediaConfigFromVastResponse(response(xml))!!
        assertEquals(listOf("$base/start"), config.trackingEventMap[TrackingEvent.START])
    }

    @Test
    fun pickerTakesTheValidFileClosestToTheScreenInItsOrientation() {
        // The list mixes landscape sizes, one portrait size and a 0-by-0 file, and each media URL
        // ends with its width.
        val sizes = listOf(1920 to 1080, 1280 to 720, 640 to 360, 720 to 1280, 0 to 0)
        fun pick(xml: String, orientation: Orientation, width: Int, height: Int) =
            VastCreativePicker(orientation, width, height).pickVastMediaConfigFromVastResponse(response(xml))
        val all = fixture.vast(mediaSizes = sizes)
        assertTrue(pick(all, Orientation.LANDSCAPE, 1280, 720)!!.mediaFile!!.url!!.endsWith("w=1280"))
        assertTrue(pick(all, Orientation.PORTRAIT, 720, 1280)!!.mediaFile!!.url!!.endsWith("w=720"))
        // No file of the screen's orientation: the largest valid one.
        val landscapeOnly = fixture.vast(mediaSizes = listOf(640 to 360, 1920 to 1080))
        assertTrue(pick(landscapeOnly, Orientation.PORTRAIT, 720, 1280)!!.mediaFile!!.url!!.endsWith("w=1920"))
        // A file of width 0 is not playable.
        assertNull(pick(fixture.vast(mediaSizes = listOf(0 to 0)), Orientation.LANDSCAPE, 1280, 720))
    }

    @Test
    fun companionWithoutAResourceIsNotAnEndCard() {
        // The first companion has no resource and the second has a static image, so only the
        // second can serve as the end card.
        val companions = """<Creative><CompanionAds><Companion width="320" height="480"/>
            <Companion width="300" height="250"><StaticResource creativeType="image/png">$base/card.png</StaticResource>
            <CompanionClickThrough>https://example.test/app</CompanionClickThrough></Companion></CompanionAds></Creative>"""
        val vastResponse: VastResponse = response(fixture.vast(companion = companions))
        val config = VastCreativePicker(Orientation.PORTRAIT, 720, 1280).pickVastMediaConfigFromVastResponse(vastResponse)!!
        assertEquals("$base/card.png", config.companion?.staticResource)
    }
}
