package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.json.JsonParser
import com.squareup.moshi.Moshi
import okio.BufferedSource

/** [JsonParser] on a Moshi instance: the type's adapter from [moshi] reads the JSON. */
class MoshiParser(private val moshi: Moshi) : JsonParser {
    override fun <T> fromJson(type: Class<T>, source: BufferedSource): T? = moshi.adapter(type).fromJson(source)

    override fun <T> fromJson(type: Class<T>, json: String): T? = moshi.adapter(type).fromJson(json)
}
