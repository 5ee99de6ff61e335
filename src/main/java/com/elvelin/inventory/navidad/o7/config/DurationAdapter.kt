package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * The config's durations are numbers of seconds, whole or not (90.5 is 90.5 seconds). The
 * nullable types keep the JVM type the boxed Duration, the one the config classes ask Moshi for.
 */
class DurationAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Duration? =
        if (reader.peek() == JsonReader.Token.NULL) reader.nextNull() else reader.nextDouble().seconds

    @ToJson
    fun toJson(writer: JsonWriter, value: Duration?) {
        if (value == null) writer.nullValue() else writer.value(value.toDouble(DurationUnit.SECONDS))
    }
}
