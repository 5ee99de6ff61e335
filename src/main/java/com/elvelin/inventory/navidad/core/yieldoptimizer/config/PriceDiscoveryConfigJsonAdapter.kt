/*
 * Converts PriceDiscoveryConfig to and from a JSON object keyed by short names. Reading matches
 * each key against a fixed option table and decodes its value with a per-field delegate adapter
 * that is fetched from Moshi once. It also records in a bit mask which fields appeared. When every
 * field appeared the data class constructor is called directly; otherwise the mask goes to the
 * Kotlin defaults constructor, found by reflection and cached, so absent fields take their
 * declared defaults. Writing emits all nine keys in declaration order.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

class PriceDiscoveryConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PriceDiscoveryConfig>() {
  /**
   * Caches the reflectively found defaults constructor. It is volatile so a value stored by one
   * thread is seen by others, and a concurrent first lookup only repeats the same search.
   */
  @Volatile
  private var constructorRef: Constructor<PriceDiscoveryConfig>? = null

  /**
   * selectName returns the position in this list, so the order here must match both the when
   * branches in fromJson and the bit each branch clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("t", "aCO", "sPs", "dP", "mWC",
      "pBF", "hDC", "fHC", "uHC")

  private val priceDiscoveryStrategyAdapter: JsonAdapter<PriceDiscoveryStrategy> =
      moshi.adapter(PriceDiscoveryStrategy::class.java, emptySet(), "type")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "adCallOrder")

  /**
   * The boxed Double class is used because list elements must be objects; the Int and Boolean
   * delegates below also use boxed classes so they can yield null.
   */
  private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType), emptySet(),
      "searchPoints")

  private val nullableBigDecimalAdapter: JsonAdapter<BigDecimal?> =
      moshi.adapter(BigDecimal::class.java, emptySet(), "defaultPrice")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "maxWaterfallCalls")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "penaltyBoxForced")

  private val nullableHybridDynamicConfigAdapter: JsonAdapter<HybridDynamicConfig?> =
      moshi.adapter(HybridDynamicConfig::class.java, emptySet(), "hybridDynamicConfig")

  private val nullableFixedHybridConfigAdapter: JsonAdapter<FixedHybridConfig?> =
      moshi.adapter(FixedHybridConfig::class.java, emptySet(), "fixedHybridConfig")

  private val nullableUniversalHybridConfigAdapter: JsonAdapter<UniversalHybridConfig?> =
      moshi.adapter(UniversalHybridConfig::class.java, emptySet(), "universalHybridConfig")

  override fun toString(): String =
      buildString(42) {
          append("GeneratedJsonAdapter(").append("PriceDiscoveryConfig").append(')') }

  override fun fromJson(reader: JsonReader): PriceDiscoveryConfig {
    var type: PriceDiscoveryStrategy? = null
    var adCallOrder: List<String>? = null
    var searchPoints: List<Double>? = null
    var defaultPrice: BigDecimal? = null
    var maxWaterfallCalls: Int? = null
    var penaltyBoxForced: Boolean? = null
    var hybridDynamicConfig: HybridDynamicConfig? = null
    var fixedHybridConfig: FixedHybridConfig? = null
    var universalHybridConfig: UniversalHybridConfig? = null
    // Starts with all 32 bits set, and each field that is read clears its own bit, so a bit still
    // set later means that field was absent from the JSON. An explicit JSON null for a nullable
    // field still clears the bit, so it overrides that field's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // The strategy and the call order are non-null, so an explicit JSON null for either
          // fails with an error naming both the property and its key instead of falling back to
          // the default.
          type = priceDiscoveryStrategyAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("type", "t", reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          adCallOrder = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("adCallOrder", "aCO", reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          searchPoints = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          defaultPrice = nullableBigDecimalAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          maxWaterfallCalls = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          penaltyBoxForced = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          hybridDynamicConfig = nullableHybridDynamicConfigAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          fixedHybridConfig = nullableFixedHybridConfigAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          universalHybridConfig = nullableUniversalHybridConfigAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
      }
    }
    reader.endObject()
    // When bits 0 to 8 are cleared and all higher bits are set, the mask is 0xfffffe00, meaning
    // all nine keys appeared. For example, without "t" bit 0 stays set, the mask is 0xfffffe01,
    // and the reflective path lets type default to FIXED.
    if (mask0 == 0xfffffe00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PriceDiscoveryConfig(
        type = type!!,
        adCallOrder = adCallOrder!!,
        searchPoints = searchPoints,
        defaultPrice = defaultPrice,
        maxWaterfallCalls = maxWaterfallCalls,
        penaltyBoxForced = penaltyBoxForced,
        hybridDynamicConfig = hybridDynamicConfig,
        fixedHybridConfig = fixedHybridConfig,
        universalHybridConfig = universalHybridConfig
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PriceDiscoveryConfig> =
          this.constructorRef ?: PriceDiscoveryConfig::class.java.getDeclaredConstructor(PriceDiscoveryStrategy::class.java,
          List::class.java, List::class.java, BigDecimal::class.java, Int::class.javaObjectType,
          Boolean::class.javaObjectType, HybridDynamicConfig::class.java,
          FixedHybridConfig::class.java, UniversalHybridConfig::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              // The constructor is stored only after a successful lookup, so later reads reuse it.
              this.constructorRef = it }
      // The trailing mask tells the synthetic constructor which arguments to replace with their
      // defaults, and the null fills its marker parameter; the null placeholders passed for absent
      // fields are ignored.
      return localConstructor.newInstance(
          type,
          adCallOrder,
          searchPoints,
          defaultPrice,
          maxWaterfallCalls,
          penaltyBoxForced,
          hybridDynamicConfig,
          fixedHybridConfig,
          universalHybridConfig,
          mask0,
      null
      )
    }
  }

  /**
   * Every key is written, even for null fields; whether those null entries reach the output
   * depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: PriceDiscoveryConfig?) {
    if (value == null) {
      // A null config itself is rejected here, whereas wrapping the adapter with nullSafe writes
      // it as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("t")
    priceDiscoveryStrategyAdapter.toJson(writer, value.type)
    writer.name("aCO")
    listOfStringAdapter.toJson(writer, value.adCallOrder)
    writer.name("sPs")
    nullableListOfDoubleAdapter.toJson(writer, value.searchPoints)
    writer.name("dP")
    nullableBigDecimalAdapter.toJson(writer, value.defaultPrice)
    writer.name("mWC")
    nullableIntAdapter.toJson(writer, value.maxWaterfallCalls)
    writer.name("pBF")
    nullableBooleanAdapter.toJson(writer, value.penaltyBoxForced)
    writer.name("hDC")
    nullableHybridDynamicConfigAdapter.toJson(writer, value.hybridDynamicConfig)
    writer.name("fHC")
    nullableFixedHybridConfigAdapter.toJson(writer, value.fixedHybridConfig)
    writer.name("uHC")
    nullableUniversalHybridConfigAdapter.toJson(writer, value.universalHybridConfig)
    writer.endObject()
  }
}
