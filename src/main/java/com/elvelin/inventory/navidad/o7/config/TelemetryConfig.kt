package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.JsonClass

/** The telemetry part of the inventory config ("tC"); the SDK reads none of its values. */
@JsonClass(generateAdapter = true)
class TelemetryConfig
