/*
 * The mediation core's logger: messages go to Timber's internal log, info messages tagged with the
 * marker of the part (ad type) they come from.
 */
package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.logger.LogMarker
import timber.log.Timber

private const val DEFAULT_TAG = "navidad"

class Logger internal constructor() {
    fun debug(msg: String) = Timber.internal(DEFAULT_TAG).d(msg)
    fun info(marker: LogMarker, msg: String) = Timber.internal(marker.name).i(msg)
    fun warn(msg: String) = Timber.internal(DEFAULT_TAG).w(msg)
    fun error(msg: String) = Timber.internal(DEFAULT_TAG).e(msg)
}

private val logger = Logger()

fun logger(): Logger = logger
