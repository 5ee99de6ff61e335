/*
 * Tests three felis core pieces on their own: HostProvider's filtering of host URLs,
 * ServiceDiscovery's walk through the accepted hosts, and ClientTree's choice of Timber logs.
 * HostProvider keeps its host list as shared static state. Each setUrls call replaces the list
 * that any earlier test left behind. The fallback test sets its hosts itself before it begins an
 * attempt cycle.
 */
package com.elvelin.felis

import android.util.Log
import com.elvelin.felis.base.logger.ClientTree
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber

class HostsAndLoggersTest {
    @Test
    fun hostProviderKeepsOnlyValidHttpsUrls() {
        // Only https entries are accepted. Rejected entries keep their input order, including the
        // empty string, and accepted ones come back exactly as given.
        val result = HostProvider.setUrls(
            listOf("https://a.example.com", "http://b.example.com", "not a url", "", "https://c.example.com/api/")
        )
        assertEquals(listOf("https://a.example.com", "https://c.example.com/api/"), result.accepted)
        assertEquals(listOf("http://b.example.com", "not a url", ""), result.rejected)
        // The stored form differs from the accepted list: getHostUrls drops a trailing slash, so
        // the /api/ entry is kept as /api.
        assertEquals(listOf("https://a.example.com", "https://c.example.com/api"), HostProvider.getHostUrls())

        // A call that accepts nothing still replaces the list, which leaves no hosts rather than
        // keeping the previous two.
        assertTrue(HostProvider.setUrls(listOf("ftp://x.example.com")).accepted.isEmpty())
        assertTrue(HostProvider.getHostUrls().isEmpty())
    }

    @Test
    fun serviceDiscoveryFallsBackThroughTheHostsInOrderOncePerCycle() {
        val discovery = ServiceDiscovery()
        discovery.beginAttemptCycle()
        assertFalse("no hosts, no attempt", discovery.nextAttempt())

        HostProvider.setUrls(listOf("https://first.example.com", "https://second.example.com"))
        discovery.beginAttemptCycle()
        // Beginning a cycle clears the current host; only nextAttempt sets it.
        assertNull(discovery.currentHostUrl)
        assertTrue(discovery.nextAttempt())
        assertEquals("https://first.example.com", discovery.currentHostUrl)
        assertTrue(discovery.nextAttempt())
        assertEquals("https://second.example.com", discovery.currentHostUrl)
        // After the last host, nextAttempt returns false instead of wrapping around within the
        // same cycle.
        assertFalse(discovery.nextAttempt())

        // A new cycle starts again from the first host.
        discovery.beginAttemptCycle()
        assertTrue(discovery.nextAttempt())
        assertEquals("https://first.example.com", discovery.currentHostUrl)
    }

    @Test
    fun clientTreeGetsClientLogsOnly() {
        val got = mutableListOf<Pair<Int, String>>()
        // The callback should get only logs made through Timber.client, with their priorities as
        // android.util.Log levels. The internal log must not reach it.
        val tree = ClientTree { priority, message -> got += priority to message }
        Timber.plant(tree)
        try {
            Timber.client("init").e("bad host")
            Timber.internal("init").e("internal detail")
            Timber.client("api").d("call")
        } finally {
            // Uprooting in finally keeps this tree from receiving later tests' logs, even if one
            // of the calls throws.
            Timber.uproot(tree)
        }
        assertEquals(listOf(Log.ERROR to "bad host", Log.DEBUG to "call"), got)
    }
}
