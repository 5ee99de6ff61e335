package com.elvelin.inventory.api.adapter

/** The result of a network proxy's SDK initialization. */
sealed class InitStatus {
    data class Failure(val errorCode: String, val error: String) : InitStatus()

    /** Initialized now; loads should wait [delayLoad] ms when given. */
    data class Success(val delayLoad: Long?) : InitStatus()

    /** Was already initialized before. */
    data object Initialized : InitStatus()

    data object TimedOut : InitStatus()
}
