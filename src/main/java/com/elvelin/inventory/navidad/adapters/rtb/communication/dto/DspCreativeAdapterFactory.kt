/*
 * Builds a Moshi adapter for DspCreative that reads a value as ManualNews when it can and as
 * DreamBubble otherwise. The choice is made by trial parsing on a peeked copy of the reader, so a
 * failed attempt does not consume input. Writing picks the delegate adapter from the runtime
 * subtype.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

internal class DspCreativeAdapterFactory : JsonAdapter.Factory {

	override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
		if (Types.getRawType(type) != DspCreative::class.java) return null
		// Lazy, so the delegate adapters are looked up only when first used.
		val manualNewsAdapter by lazy { moshi.adapter(DspCreative.ManualNews::class.java) }
		val dreamBubbleAdapter by lazy { moshi.adapter(DspCreative.DreamBubble::class.java) }
		return object : JsonAdapter<DspCreative>() {
			// Tries the manual news shape first and falls back to the dream bubble shape.
			override fun fromJson(reader: JsonReader): DspCreative? {
				// The peeked reader parses independently, so a failed attempt leaves the real
				// reader at the same value for the fallback.
				val peeked = reader.peekJson()
				val manualNews = try {
					manualNewsAdapter.fromJson(peeked)
				} catch (e: JsonDataException) {
					null
				} finally {
					peeked.close()
				}
				if (manualNews != null) {
					// The peeked parse did not advance the real reader, so the value is skipped
					// here; without this, the next read would hit the same value again.
					reader.skipValue()
					return manualNews
				}
				// Reached when ManualNews threw a JsonDataException or returned null; errors from
				// this parse propagate.
				return dreamBubbleAdapter.fromJson(reader)
			}

			override fun toJson(writer: JsonWriter, value: DspCreative?) {
				when (value) {
					is DspCreative.ManualNews -> manualNewsAdapter.toJson(writer, value)
					is DspCreative.DreamBubble -> dreamBubbleAdapter.toJson(writer, value)
					else -> writer.nullValue()
				}
			}
		}
	}
}
