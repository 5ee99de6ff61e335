package com.elvelin.inventory.navidad.core.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Reads untyped JSON values (Any) as Moshi does, except that whole numbers stay Long instead of
 * becoming Double, so ids and counts keep their form when written back. Writing is Moshi's own.
 */
class MoshiObjectAdapter : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type != Any::class.java || annotations.isNotEmpty()) return null
        val delegate = moshi.nextAdapter<Any>(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                JsonReader.Token.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDouble() }
                JsonReader.Token.BEGIN_ARRAY -> buildList {
                    reader.beginArray()
                    while (reader.hasNext()) add(fromJson(reader))
                    reader.endArray()
                }
                JsonReader.Token.BEGIN_OBJECT -> LinkedHashMap<String, Any?>().apply {
                    reader.beginObject()
                    while (reader.hasNext()) put(reader.nextName(), fromJson(reader))
                    reader.endObject()
                }
                else -> delegate.fromJson(reader)
            }

            override fun toJson(writer: JsonWriter, value: Any?) = delegate.toJson(writer, value)
        }
    }
}
