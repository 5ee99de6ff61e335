package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.common.StopConditions
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/** [StopConditions] by their id; an unknown id makes the selector config invalid. */
class StopConditionAdapter {
    @FromJson
    fun fromJson(id: String): StopConditions =
        StopConditions.entries.firstOrNull { it.id == id } ?: throw JsonDataException("Unknown stop condition '$id'")

    @ToJson
    fun toJson(value: StopConditions): String = value.id
}
