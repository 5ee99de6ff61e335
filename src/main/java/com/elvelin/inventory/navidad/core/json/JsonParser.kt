package com.elvelin.inventory.navidad.core.json

import okio.BufferedSource

/** Reads JSON into the SDK's model classes; a JSON null gives null, malformed JSON throws. */
interface JsonParser {
    fun <T> fromJson(type: Class<T>, source: BufferedSource): T?
    fun <T> fromJson(type: Class<T>, json: String): T?
}
