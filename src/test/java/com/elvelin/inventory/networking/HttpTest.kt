/*
 * Runs Http's two GET paths against a loopback MockWebServer: the suspending makeGetRequest, which
 * returns an HttpResponse, and the callback-based enqueueGetRequest, which reports a body or an
 * error string.
 */
package com.elvelin.inventory.networking

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpTest {
    /**
     * Port 0 lets the system pick a free port. Each test instance starts its own server, and
     * stop() shuts it down after the test.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stop() = server.shutdown()

    @Test
    fun getRequestsGiveTheBodyOnlyFor200() = runBlocking {
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        // A non-200 reply keeps its status code but yields a null body, even when the server sent
        // one.
        assertEquals(HttpResponse("ok", 200), Http.makeGetRequest(server.url("/a").toString(), "ua/1"))
        assertEquals(HttpResponse(null, 404), Http.makeGetRequest(server.url("/b").toString(), "ua/1"))
        // takeRequest returns the earliest recorded request, the one to "/a", whose headers are
        // then checked.
        val request = server.takeRequest()
        assertEquals("ua/1", request.getHeader("User-Agent"))
        assertEquals("*/*", request.getHeader("Accept"))
    }

    @Test
    fun enqueuedRequestsReportSuccessAndError() {
        server.enqueue(MockResponse().setBody("tracked"))
        server.enqueue(MockResponse().setResponseCode(500))
        val results = mutableListOf<String>()
        val done = CountDownLatch(2)
        // The callbacks may run on other threads, so the list is locked and the latch counts both
        // replies before the asserts.
        val onSuccess = { body: String -> synchronized(results) { results += "ok:$body" }; done.countDown() }
        val onError = { e: String -> synchronized(results) { results += "error:$e" }; done.countDown() }
        Http.enqueueGetRequest(server.url("/1").toString(), "ua", onSuccess, onError)
        Http.enqueueGetRequest(server.url("/2").toString(), "ua", onSuccess, onError)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The two requests may finish in either order, so the results are sorted before comparing.
        assertEquals(listOf("error:Response code is 500", "ok:tracked"), results.sorted())
    }
}
