/*
 * Adapts a coroutine dispatcher to ExecutorService: execute counts each task under the lock before
 * dispatching it, and every finished or refused task lowers the count and wakes waiters. shutdown
 * only stops new tasks, so terminated means shut down with the count at zero.
 */
package com.elvelin.felis.core.util

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * An [java.util.concurrent.ExecutorService] that runs its tasks on a coroutine [dispatcher], so
 * that, for example, OkHttp's calls share the threads of Dispatchers.IO.
 */
class DispatcherExecutorService(private val dispatcher: CoroutineDispatcher) : AbstractExecutorService() {
    private val lock = Object()
    private var shutdown = false
    /**
     * Tasks accepted but not yet finished; guarded by lock.
     */
    private var running = 0

    override fun execute(command: Runnable) {
        synchronized(lock) {
            if (shutdown) throw RejectedExecutionException("Executor is shut down")
            // Counted before dispatching, so awaitTermination never sees zero while a task is
            // still pending.
            running++
        }
        try {
            dispatcher.dispatch(EmptyCoroutineContext) {
                try {
                    command.run()
                } finally {
                    taskDone()
                }
            }
        } catch (e: RuntimeException) {
            taskDone()
            throw RejectedExecutionException(e)
        }
    }

    /**
     * notifyAll wakes every thread blocked in awaitTermination so it rechecks its condition.
     */
    private fun taskDone() = synchronized(lock) {
        running--
        lock.notifyAll()
    }

    override fun shutdown() = synchronized(lock) { shutdown = true }

    /** Tasks already handed to the dispatcher can't be taken back, so none is returned. */
    override fun shutdownNow(): List<Runnable> {
        shutdown()
        return emptyList()
    }

    override fun isShutdown(): Boolean = synchronized(lock) { shutdown }

    override fun isTerminated(): Boolean = synchronized(lock) { shutdown && running == 0 }

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        // One deadline covers the whole wait: after an early or spurious wake-up the remaining
        // time is recomputed, e.g. a 2 s timeout woken after 0.5 s waits at most 1.5 s more.
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(lock) {
            while (!(shutdown && running == 0)) {
                val left = deadline - System.nanoTime()
                if (left <= 0) return false
                TimeUnit.NANOSECONDS.timedWait(lock, left)
            }
            return true
        }
    }
}
