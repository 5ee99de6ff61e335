package com.elvelin.inventory.navidad.a11.telemetry.logger

import com.elvelin.felis.base.logger.`internal`
import timber.log.Timber

/** The SDK's internal log of telemetry events and of failures while building them. */
val Timber.Forest.internalTelemetry: Timber.Tree
    get() = internal("telemetry")
