package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** [AdAdapterType] by its systemName, in any case; a name the SDK does not know reads as null (no special kind). */
class AdAdapterTypeAdapter {
    @FromJson
    fun fromJson(systemName: String): AdAdapterType? =
        AdAdapterType.entries.firstOrNull { it.systemName.equals(systemName, ignoreCase = true) }

    @ToJson
    fun toJson(value: AdAdapterType): String = value.systemName
}
