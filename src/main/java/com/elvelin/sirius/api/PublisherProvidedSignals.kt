package com.elvelin.sirius.api

/** What the publisher knows about the user, passed to bidders; null clears a value. */
interface PublisherProvidedSignals {
    fun setPaidUser(isPaidUser: Boolean?)

    fun setInstalledApps(installedApps: List<String>?)

    fun setUserId(userId: String?)
}
