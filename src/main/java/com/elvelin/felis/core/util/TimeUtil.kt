package com.elvelin.felis.core.util

import android.os.SystemClock

object TimeUtil {
    /** Milliseconds since boot, including deep sleep. */
    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
