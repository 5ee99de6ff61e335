/*
 * Where the SDK's work runs: posted tasks on the main thread, one serial background queue for
 * ordered show/selection steps, background tasks (optionally with a timeout and a result
 * callback), and a coroutine scope for the SDK's long-lived collectors.
 */
package com.elvelin.inventory.navidad.core.common

import android.os.Handler
import android.os.Looper
import com.elvelin.inventory.api.errors.SiriusError
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

@Singleton
open class TaskExecutorService @Inject constructor() {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val sequentialExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "navidad-sequential").apply { isDaemon = true }
    }

    private val taskExecutor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "navidad-task").apply { isDaemon = true }
    }

    /** Throws when called off the main thread; the callers touch views and unsynchronized state. */
    open fun ensureMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Must be called on the main thread, was called on ${Thread.currentThread().name}"
        }
    }

    /** Always posts, also from the main thread, so the task runs after the caller returns. */
    open fun executeTaskOnMainThread(task: Runnable) {
        mainHandler.post(task)
    }

    /** Tasks run one at a time, in the order given, on one background thread. */
    open fun executeTaskSequentially(task: Runnable) {
        sequentialExecutor.execute(task)
    }

    open fun executeTask(task: Runnable) {
        taskExecutor.execute(task)
    }

    /**
     * Runs [block] in the background and reports exactly one of its result, its failure or a
     * timeout after [timeoutMillis] (the block is then interrupted) to [callback], with [context].
     */
    open fun <T> executeTask(
        block: () -> T,
        callback: TaskExecutorCallback<T>,
        timeoutMillis: Long,
        context: TaskExecutorServiceContext?,
    ) {
        scope.launch(Dispatchers.IO) {
            val result = try {
                withTimeout(timeoutMillis) { runInterruptible { block() } }
            } catch (e: TimeoutCancellationException) {
                callback.onTimeout(context)
                return@launch
            } catch (e: Throwable) {
                callback.onFailure(e, context, null)
                return@launch
            }
            callback.onComplete(result, context)
        }
    }
}

/** The result of a task run by [TaskExecutorService.executeTask]. */
interface TaskExecutorCallback<T> {
    fun onComplete(result: T?, context: TaskExecutorServiceContext?)

    fun onFailure(throwable: Throwable?, context: TaskExecutorServiceContext?, error: SiriusError?)

    fun onTimeout(context: TaskExecutorServiceContext?)
}

/** Values a task carries to its callback, by key. */
class TaskExecutorServiceContext(private val map: Map<String, Any>) {
    fun getMapField(key: String): Any? = map[key]
}
