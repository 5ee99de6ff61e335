/*
 * Tests A11ConfigFetcherImpl against a fake NetworkingService. The fake answers each request with
 * a status scripted per call and records which host ServiceDiscovery had chosen at that moment.
 * Both hosts are reset into HostProvider before each fetch, so the recorded list shows how far the
 * fetcher moved through them. Status 429, status 425 and a body that fails while being read move
 * on to the second host, while 403 ends the fetch. The last test alternates a fetch that fails at
 * once with a good one, checking that the failure is not handed to the next call.
 */
package com.elvelin.inventory.navidad.a11.config.network


import com.elvelin.felis.core.FelisCore
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.o7.services.HttpException
import com.elvelin.inventory.navidad.o7.services.NetworkRequestType
import com.elvelin.inventory.navidad.o7.services.NetworkingService
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which HTTP failures of a config fetch move on to the next host and which end it, and that an ended fetch is not joined by the next. */
@RunWith(RobolectricTestRunner::class)
class A11ConfigFetcherImplTest {
    private val hosts = listOf("https://first.example", "https://second.example")

    private val serviceDiscovery = ServiceDiscovery()
    private val asked = mutableListOf<String?>()
    /**
     * Holds one status per request, in request order. For example, the first request gets
     * statuses[0] and the second gets statuses[1].
     */
    private var statuses = intArrayOf()

    /** Answers each host's request with its status; 200 gives an empty config, 0 a body that breaks while it is read. */
    private val fetcher by lazy {
        // FelisCore is initialized first because the fetcher is built from FelisCoreComponent's
        // environment info. Being lazy, this happens on the first fetch, under Robolectric's
        // application.
        FelisCore.initialize(RuntimeEnvironment.getApplication())
        val networking = object : NetworkingService {
            override suspend fun fetch(
                type: NetworkRequestType, path: String, params: Map<String, String>, headers: Map<String, String>,
            ): InputStream {
                asked += serviceDiscovery.currentHostUrl
                // asked has just grown by one, so asked.size - 1 is this request's index. For
                // fetch(429, 200), the first request gets 429 and the second gets 200.
                val status = statuses[asked.size - 1]
                // Status 0 returns a stream whose first read throws IOException. The failure
                // therefore happens while the body is read, not when the request is made.
                if (status == 0) return object : InputStream() { override fun read(): Int = throw IOException("connection reset") }
                if (status != 200) throw HttpException(status, "status $status")
                // A config with an empty list under its one key, which is enough for a Success
                // result.
                return """{"aUs": []}""".byteInputStream()
            }
        }
        A11ConfigFetcherImpl(networking, FelisCoreComponent.getInstance().getEnvironmentInfo(), serviceDiscovery)
    }

    private fun fetch(vararg statuses: Int): Pair<SiriusResult<*>, List<String?>> {
        // The hosts are reset on every call, which undoes the empty list set by the last test.
        HostProvider.setUrls(hosts)
        this.statuses = statuses
        asked.clear()
        // A zero immediate-retry delay keeps retries from waiting. The result is paired with a
        // copy of the hosts asked, in the order they were asked.
        return runBlocking { fetcher.fetchConfig(FetchPolicy(immediateRetryDelayMs = 0), variant = null) } to asked.toList()
    }

    @Test
    fun throttledOrTooEarlyHostGivesWayToTheNextHost() {
        // Each status gets its own fetch, with the second host scripted to answer 200.
        for (status in listOf(429, 425)) {
            val (result, asked) = fetch(status, 200)
            assertTrue("$status: $result", result is SiriusResult.Success)
            assertEquals(hosts, asked)
        }
    }

    @Test
    fun aBodyThatBreaksWhileItIsReadGivesWayToTheNextHost() {
        val (result, asked) = fetch(0, 200)
        assertTrue("$result", result is SiriusResult.Success)
        assertEquals(hosts, asked)
    }

    @Test
    fun otherClientErrorsAreAWrongAppKeyAndEndTheFetch() {
        val (result, asked) = fetch(403, 200)
        assertEquals(ConfigCode.APP_KEY_MISMATCH, (result as SiriusResult.Failure).error.code)
        // Only the first host was asked, so the 200 scripted for the second host is never used.
        assertEquals(hosts.take(1), asked)
    }

    @Test
    fun aFetchThatFailedAtOnceDoesNotAnswerTheNextFetch() {
        // The SDK fetches from its own coroutines; a fetch can end before its caller returns.
        repeat(20) {
            // With no hosts, the fetch fails at once with INVALID_HOST_URL.
            HostProvider.setUrls(emptyList())
            val failed = runBlocking(Dispatchers.Default) { fetcher.fetchConfig(FetchPolicy(immediateRetryDelayMs = 0), variant = null) }
            assertEquals(ConfigCode.INVALID_HOST_URL, (failed as SiriusResult.Failure).error.code)
            // The next fetch, with hosts back in place, has to get its own Success rather than the
            // earlier failure. Twenty rounds give a timing-dependent mix-up more chances to show.
            assertTrue(fetch(200).first is SiriusResult.Success)
        }
    }
}
