package com.elvelin.sirius.api

/** Receives the SDK's log lines; [priority] is an android.util.Log priority. */
fun interface Logger {
    fun log(priority: Int, message: String)
}
