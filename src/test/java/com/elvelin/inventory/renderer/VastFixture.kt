package com.elvelin.inventory.renderer

import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/** A loopback ad server: the media file, wrapped VAST documents, and a log of the pings it got. */
class VastFixture {
    val pings = CopyOnWriteArrayList<String>()
    val documents = mutableMapOf<String, String>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                documents[path]?.let { return MockResponse().setBody(it) }
                if (path.startsWith("/media.mp3")) return MockResponse().setBody(Buffer().write(media()))
                if (path.startsWith("/missing")) return MockResponse().setResponseCode(404)
                pings += path.removePrefix("/")
                return MockResponse()
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val base = server.url("/").toString().removeSuffix("/")

    /** A linear ad with one media file per (width, height), tracking for [events], and a companion if given. */
    fun vast(
        mediaSizes: List<Pair<Int, Int>> = listOf(640 to 360),
        events: List<String> = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "closeLinear"),
        companion: String = "",
        version: String = "version=\"3.0\"",
    ) = """<?xml version="1.0"?><VAST $version><Ad id="a1"><InLine><AdSystem>test</AdSystem><AdTitle>t</AdTitle>
        <Impression><![CDATA[$base/impression]]></Impression><Error>$base/error</Error>
        <Creatives><Creative><Linear><Duration>00:00:02</Duration><TrackingEvents>
        ${events.joinToString("") { "<Tracking event=\"$it\">$base/$it</Tracking>" }}</TrackingEvents>
        <VideoClicks><ClickThrough>https://example.test/app</ClickThrough><ClickTracking>$base/click</ClickTracking></VideoClicks>
        <MediaFiles>${mediaSizes.joinToString("") { (w, h) ->
            "<MediaFile type=\"video/mp4\" delivery=\"progressive\" width=\"$w\" height=\"$h\">$base/media.mp3?w=$w</MediaFile>" }}
        </MediaFiles></Linear></Creative>$companion</Creatives></InLine></Ad></VAST>"""

    fun shutdown() = server.shutdown()

    companion object {
        /** Idles the main looper until [done], while background threads (network, player) work. */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        /** About one second of MPEG audio: 38 silent frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz). */
        fun media(): ByteArray {
            val frame = ByteArray(417).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x90.toByte() }
            return ByteArray(frame.size * 38) { frame[it % frame.size] }
        }
    }
}
