/*
 * Counts live threads per category on the injected default dispatcher. A single stack-trace
 * snapshot supplies both the total and the threads passed to the identifier, so the two figures
 * always agree.
 */
package com.elvelin.felis.core.threadstatistics

import com.elvelin.felis.core.di.annotation.DefaultCoroutineDispatcher

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class ThreadStatisticsCollectorImpl @Inject constructor(
    private val threadIdentifier: ThreadIdentifier,
    @DefaultCoroutineDispatcher private val defaultDispatcher: CoroutineDispatcher
) : ThreadStatisticsCollector {

    override suspend fun collect(): ThreadStatistics = withContext(defaultDispatcher) {
        val allThreadStacks = Thread.getAllStackTraces()

        // Stops with cancellation right after the snapshot and before the per-thread categorizing
        // work.
        ensureActive()

        val categorizedThreadCount = mutableMapOf<String, Int>()

        allThreadStacks.forEach { (thread, _) ->
            val threadCategory = threadIdentifier.getThreadCategory(thread)
            // The first thread of a category counts from 0, so three threads tagged alike yield 3.
            val currentCount = categorizedThreadCount.getOrDefault(threadCategory, 0)
            categorizedThreadCount[threadCategory] = currentCount + 1
        }

        ThreadStatistics(
            threadCount = allThreadStacks.size,
            categorizedThreadCount = categorizedThreadCount
        )
    }
}
