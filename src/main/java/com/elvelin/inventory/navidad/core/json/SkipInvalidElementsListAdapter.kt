/*
 * Moshi adapter and factory that parse a JSON array element by element, dropping any element whose
 * adapter throws JsonDataException instead of failing the whole list. The factory acts only on
 * List types that carry the SkipInvalidElements qualifier. It resolves the element adapter from
 * Moshi and wraps it.
 */
package com.elvelin.inventory.navidad.core.json

import com.elvelin.felis.base.logger.client
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import timber.log.Timber

/**
 * Moshi [JsonAdapter] factory for lists with [SkipInvalidElements].
 *
 * For each element in the list, it will parse it using the inner adapter.
 * If it throws a [JsonDataException], the exception is logged, the element is dropped and the processing
 * continues with the next element.
 *
 * Typical use case for this is parsing from server responses where individual malformed objects should
 * not propagate up to the overall `JsonDataException`.
 */
class SkipInvalidElementsListAdapter<T>(
    private val elementAdapter : JsonAdapter<T>
) : JsonAdapter<List<T>>() {

    override fun fromJson(reader: JsonReader): List<T>? {
        val elements = mutableListOf<T>()

        reader.beginArray()
        while (reader.hasNext()) {
            // Reading the element as a generic value first consumes it fully from the stream, so a
            // conversion failure cannot leave the reader mid-element, and the loop resumes at the
            // next element.
            val element = reader.readJsonValue()
            try {
                // A null result is skipped as well, so null array entries never appear in the
                // output.
                elementAdapter.fromJsonValue(element)?.let { elements.add(it) }
            } catch (e : JsonDataException) {
                // drop the element
                Timber.client("conf")
                    .e(e, "[SkipInvalidElements] Dropping malformed list element: $element")
            }
        }
        reader.endArray()

        return elements
    }

    override fun toJson(writer: JsonWriter, value: List<T>?) {
        writer.beginArray()
        value?.forEach {
            elementAdapter.toJson(writer, it)
        }
        writer.endArray()
    }

    companion object {
        /**
         * Returns null when the qualifier is absent, so Moshi falls through to other factories.
         */
        val FACTORY = JsonAdapter.Factory { type, annotations, moshi ->
            val delegateAnnotations = Types.nextAnnotations(annotations, SkipInvalidElements::class.java)
                ?: return@Factory null

            require(delegateAnnotations.isEmpty()) {
                "@SkipInvalidElements cannot be combined with other qualifiers"
            }

            // Check if the type is a List
            require(Types.getRawType(type) == List::class.java) {
                "@SkipInvalidElements only applies to List, but was $type"
            }

            // The element adapter is looked up without qualifiers, since any remaining annotations
            // were required to be empty.
            val elementAdapterType = Types.collectionElementType(type, List::class.java)

            // Grab the adapter for the element type and wrap it in the SkipInvalidElementsListAdapter
            @Suppress("UNCHECKED_CAST")
            val elementAdapter = moshi.adapter<Any?>(
                elementAdapterType,
            ) as JsonAdapter<Any>

            SkipInvalidElementsListAdapter<Any>(elementAdapter)
        }
    }
}
