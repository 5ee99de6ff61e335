/*
 * Runs the real collector on Dispatchers.Default and checks two things. The per-category counts
 * must add up to the total thread count, so no live thread is dropped or counted twice. The
 * coroutine worker doing the collecting must itself be counted under "coroutines".
 */
package com.elvelin.felis

import com.elvelin.felis.core.threadstatistics.ThreadIdentifier
import com.elvelin.felis.core.threadstatistics.ThreadStatisticsCollectorImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadStatisticsTest {
    @Test
    fun everyLiveThreadIsCountedOnceInItsCategory() = runBlocking {
        val statistics = ThreadStatisticsCollectorImpl(ThreadIdentifier(), Dispatchers.Default).collect()
        assertEquals(statistics.threadCount, statistics.categorizedThreadCount.values.sum())
        assertTrue("the collecting worker", (statistics.categorizedThreadCount["coroutines"] ?: 0) >= 1)
    }
}
