/*
 * Turns a JSON object with short keys into a CacherConfig and back, using one delegate adapter for
 * each property type. fromJson matches each key against a fixed option list and reads the value
 * with the matching delegate. For each property it sees, it clears one bit in a mask. When every
 * property was present it calls the plain constructor; otherwise it passes the mask to Kotlin's
 * default-arguments constructor, so the defaults declared in CacherConfig fill the gaps. toJson
 * writes the twelve keys in the same fixed order.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

/**
 * Holds the delegate adapters and a cached constructor, so one instance can be reused across many
 * calls.
 */
internal class CacherConfigJsonAdapter(moshi: Moshi) : JsonAdapter<CacherConfig>() {
    /**
     * A key's position in this list is the index selectName returns, and that index picks both the
     * when branch and the mask bit in fromJson; reordering or inserting a key means renumbering
     * both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mCAC", "tGS", "tGSg",
            "tGEF", "tGEA", "aCC", "cTS", "sANFE", "e", "sANFG", "mSFPT", "uPDO")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "maxConcurrentAdCalls")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "timeoutGraceSigma")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "callbackTimeoutSeconds")

    private val bigDecimalAdapter: JsonAdapter<BigDecimal> = moshi.adapter(BigDecimal::class.java,
            emptySet(), "epsilon")

    private val nullableBigDecimalAdapter: JsonAdapter<BigDecimal?> =
            moshi.adapter(BigDecimal::class.java, emptySet(), "minSettingFloorPriceThreshold")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "updateOn")

    /**
     * Looked up the first time a partial object is parsed and reused afterwards; threads that race
     * may each look it up, and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<CacherConfig>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CacherConfig)"

    /**
     * An explicit JSON null throws for non-null properties but is accepted for nullable ones. In
     * both cases a missing key leaves its bit set, so the declared default is used.
     */
    override fun fromJson(reader: JsonReader): CacherConfig {
        var maxConcurrentAdCalls: Int = 0
        var timeoutGraceSeconds: Int = 0
        var timeoutGraceSigma: Double? = null
        var timeoutGraceEmaFactor: Double? = null
        var timeoutGraceEmaAlpha: Double? = null
        var adCacheCapacity: Int = 0
        var callbackTimeoutSeconds: Int? = null
        var sleepAfterNoFillsEpsilon: Int = 0
        var epsilon: BigDecimal? = null
        var sleepAfterNoFillsGeneric: Int = 0
        var minSettingFloorPriceThreshold: BigDecimal? = null
        var updateOn: String? = null
        // Bit n is cleared once the property at option index n has been read
        var mask = -1
        reader.beginObject()

        while (reader.hasNext()) {
            // Returns -1 for any key not in options.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null for a non-nullable Int throws, passing both the property
                    // name and its JSON key to the error.
                    maxConcurrentAdCalls = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "maxConcurrentAdCalls", "mCAC", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    timeoutGraceSeconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "timeoutGraceSeconds", "tGS", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    // Reading an explicit null still clears the bit, so the property stays null
                    // instead of taking its default; the declared defaults for these nullable
                    // properties are null anyway.
                    timeoutGraceSigma = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    timeoutGraceEmaFactor = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    timeoutGraceEmaAlpha = nullableDoubleAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    adCacheCapacity = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "adCacheCapacity", "aCC", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    callbackTimeoutSeconds = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    sleepAfterNoFillsEpsilon = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sleepAfterNoFillsEpsilon", "sANFE", reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    // A null epsilon throws here, so a cleared bit 8 guarantees epsilon is
                    // non-null, which the cast in the all-present branch relies on.
                    epsilon = bigDecimalAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "epsilon", "e", reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    sleepAfterNoFillsGeneric = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sleepAfterNoFillsGeneric", "sANFG", reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    minSettingFloorPriceThreshold = nullableBigDecimalAdapter.fromJson(reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    updateOn = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x800.inv()
                }
                -1 -> {
                    // Unknown keys are consumed and ignored rather than rejected, so extra fields
                    // in the JSON do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // All twelve properties present: no defaults needed
        if (mask == -0x1000) {
            return CacherConfig(maxConcurrentAdCalls, timeoutGraceSeconds, timeoutGraceSigma,
                    timeoutGraceEmaFactor, timeoutGraceEmaAlpha, adCacheCapacity, callbackTimeoutSeconds,
                    sleepAfterNoFillsEpsilon, epsilon as BigDecimal, sleepAfterNoFillsGeneric,
                    minSettingFloorPriceThreshold, updateOn)
        } else {
            // The parameter types must follow CacherConfig's declaration order, including updateOn
            // after minSettingFloorPriceThreshold, and end with the Int mask and the marker that
            // Kotlin adds to the default-arguments constructor.
            val localConstructor: Constructor<CacherConfig> = constructorRef ?: CacherConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType, Int::class.javaPrimitiveType, Int::class.javaObjectType, Int::class.javaPrimitiveType, BigDecimal::class.java, Int::class.javaPrimitiveType, BigDecimal::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            // Each set bit in mask tells the constructor to ignore the passed value and use the
            // default. For example, if only "mCAC" and "e" were read, bits 0 and 8 are clear, so
            // timeoutGraceSeconds gets 5, adCacheCapacity gets 1 and sleepAfterNoFillsGeneric gets
            // 10.
            return localConstructor.newInstance(maxConcurrentAdCalls, timeoutGraceSeconds,
                    timeoutGraceSigma, timeoutGraceEmaFactor, timeoutGraceEmaAlpha, adCacheCapacity,
                    callbackTimeoutSeconds, sleepAfterNoFillsEpsilon, epsilon, sleepAfterNoFillsGeneric,
                    minSettingFloorPriceThreshold, updateOn, mask, null)
        }
    }

    /**
     * A null value throws rather than writing JSON null; callers that need nulls must wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: CacherConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            // Every key is written, including null-valued ones; whether those nulls appear in the
            // output depends on the writer's serializeNulls setting.
            writer.beginObject()
            writer.name("mCAC")
            intAdapter.toJson(writer, value.maxConcurrentAdCalls)
            writer.name("tGS")
            intAdapter.toJson(writer, value.timeoutGraceSeconds)
            writer.name("tGSg")
            nullableDoubleAdapter.toJson(writer, value.timeoutGraceSigma)
            writer.name("tGEF")
            nullableDoubleAdapter.toJson(writer, value.timeoutGraceEmaFactor)
            writer.name("tGEA")
            nullableDoubleAdapter.toJson(writer, value.timeoutGraceEmaAlpha)
            writer.name("aCC")
            intAdapter.toJson(writer, value.adCacheCapacity)
            writer.name("cTS")
            nullableIntAdapter.toJson(writer, value.callbackTimeoutSeconds)
            writer.name("sANFE")
            intAdapter.toJson(writer, value.sleepAfterNoFillsEpsilon)
            writer.name("e")
            bigDecimalAdapter.toJson(writer, value.epsilon)
            writer.name("sANFG")
            intAdapter.toJson(writer, value.sleepAfterNoFillsGeneric)
            writer.name("mSFPT")
            nullableBigDecimalAdapter.toJson(writer, value.minSettingFloorPriceThreshold)
            writer.name("uPDO")
            nullableStringAdapter.toJson(writer, value.updateOn)
            writer.endObject()
        }
    }
}
