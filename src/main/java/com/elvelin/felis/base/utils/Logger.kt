/*
 * Sends felis' log calls to Timber through internal, so each tag is 'A11/' followed by the marker
 * name or 'felis'. ClientTree therefore never passes them on. logger() hands out one shared
 * instance.
 */
package com.elvelin.felis.base.utils

import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.logger.LogMarker
import timber.log.Timber

/**
 * Tag for the overloads that take no marker.
 */
private const val DEFAULT_TAG = "felis"

/** Felis' logger: each message goes to Timber's internal log, tagged with its marker. */
class Logger internal constructor() {
    fun debug(msg: String) = Timber.internal(DEFAULT_TAG).d(msg)
    fun debug(marker: LogMarker, msg: String) = Timber.internal(marker.name).d(msg)
    fun info(marker: LogMarker, msg: String) = Timber.internal(marker.name).i(msg)
    fun warn(marker: LogMarker, msg: String) = Timber.internal(marker.name).w(msg)
    fun error(msg: String, t: Throwable) = Timber.internal(DEFAULT_TAG).e(t, msg)
    fun error(marker: LogMarker, msg: String, t: Throwable) = Timber.internal(marker.name).e(t, msg)
}

/**
 * The constructor is internal, so other modules obtain this instance through logger().
 */
private val logger = Logger()

fun logger(): Logger = logger
