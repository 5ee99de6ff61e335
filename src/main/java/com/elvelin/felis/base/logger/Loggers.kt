package com.elvelin.felis.base.logger

import timber.log.Timber

/** Tag prefix of the logs meant for the app's own loggers; [ClientTree] passes only these on. */
private const val CLIENT_TAG_PREFIX = "A11-client/"
private const val INTERNAL_TAG_PREFIX = "A11/"

/** A logger whose next message goes to the app's loggers (through [ClientTree]) and to the other trees. */
fun Timber.Forest.client(tag: String): Timber.Tree = tag(CLIENT_TAG_PREFIX + tag)

/** A logger for the SDK's own diagnostics, which [ClientTree] does not pass on. */
fun Timber.Forest.`internal`(tag: String): Timber.Tree = tag(INTERNAL_TAG_PREFIX + tag)

/**
 * A tree that hands the client logs (see [client]) to [onLog] as priority and message.
 */
class ClientTree(private val onLog: (priority: Int, message: String) -> Unit) : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int): Boolean =
        tag?.startsWith(CLIENT_TAG_PREFIX) == true

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        onLog(priority, message)
    }
}
