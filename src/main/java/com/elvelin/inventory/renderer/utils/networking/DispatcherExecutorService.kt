package com.elvelin.inventory.renderer.utils.networking

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Runs OkHttp's calls on a coroutine dispatcher, so they share its threads. */
class DispatcherExecutorService(private val dispatcher: CoroutineDispatcher) : AbstractExecutorService() {
    @Volatile
    private var shutdown = false

    override fun execute(command: Runnable) {
        if (shutdown) throw RejectedExecutionException("executor is shut down")
        dispatcher.dispatch(EmptyCoroutineContext, command)
    }

    override fun shutdown() {
        shutdown = true
    }

    override fun shutdownNow(): List<Runnable> {
        shutdown = true
        return emptyList()
    }

    override fun isShutdown(): Boolean = shutdown

    override fun isTerminated(): Boolean = shutdown

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = shutdown
}
