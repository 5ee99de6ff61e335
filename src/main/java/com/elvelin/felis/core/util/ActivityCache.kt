package com.elvelin.felis.core.util

import android.app.Activity

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches object instances in memory per activity; an entry is removed
 * once its activity is destroyed.
 * */
class ActivityCache<T : Any?> {
    private val cache = ConcurrentHashMap<Activity, Entry<T>>()

    fun get(activity: Activity, factory: () -> T): T =
        cache.getOrPut(activity) {
            Entry(value = factory()).also {
                // The destroy hook is registered on the UI thread because get may be called from
                // any thread.
                activity.runOnUiThread {
                    activity.doOnDestroyed {
                        cache.remove(activity)
                    }
                }
            }
        }.value

    /**
     * The wrapper lets a null T be cached, since ConcurrentHashMap rejects null values.
     */
    private class Entry<T>(val value: T)
}
