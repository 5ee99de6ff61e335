package com.elvelin.felis.core.threadstatistics

import javax.inject.Inject

interface ThreadStatisticsCollector {
    /** Counts the live threads, in total and per category. */
    suspend fun collect(): ThreadStatistics
}

data class ThreadStatistics(val threadCount: Int, val categorizedThreadCount: Map<String, Int>)

/** Sorts a thread into a category by its name, e.g. "DefaultDispatcher-worker-3" into "coroutines". */
class ThreadIdentifier @Inject constructor() {
    fun getThreadCategory(thread: Thread): String {
        val name = thread.name
        return when {
            name == "main" -> "main"
            name.startsWith("DefaultDispatcher-worker") -> "coroutines"
            name.startsWith("OkHttp") -> "okhttp"
            name.startsWith("Chrome") || name.startsWith("CrRenderer") -> "webview"
            name.startsWith("ExoPlayer") -> "player"
            name.startsWith("Binder") || name.startsWith("binder") -> "binder"
            else -> "other"
        }
    }
}
