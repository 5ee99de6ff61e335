package com.elvelin.felis.errorreporting

import android.content.Context
import com.elvelin.felis.base.logger.`internal`
import timber.log.Timber

/**
 * The app's own error reporting, kept on the device: breadcrumbs (the latest [MAX_BREADCRUMBS])
 * and, after [load], a crash in any thread is logged with them before the previous handler runs.
 */
object FelisErrorReporting {
    private const val MAX_BREADCRUMBS = 50
    private val breadcrumbs = ArrayDeque<String>()
    private var loaded = false

    @Synchronized
    fun load(application: Context) {
        if (loaded) return
        loaded = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Timber.internal("errors").e(e, "Crash in ${thread.name} (${application.packageName}); breadcrumbs: ${getBreadcrumbs()}")
            previous?.uncaughtException(thread, e)
        }
    }

    @Synchronized
    fun reportBreadcrumb(category: String, message: String) {
        if (breadcrumbs.size == MAX_BREADCRUMBS) breadcrumbs.removeFirst()
        breadcrumbs.addLast("$category: $message")
        Timber.internal("errors").d("Breadcrumb $category: $message")
    }

    @Synchronized
    private fun getBreadcrumbs(): List<String> = breadcrumbs.toList()
}
