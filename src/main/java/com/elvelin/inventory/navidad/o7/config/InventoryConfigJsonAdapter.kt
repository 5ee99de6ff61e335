/*
 * Reads and writes InventoryConfig as a JSON object whose short keys map to the config properties,
 * handing each value to a Moshi adapter obtained once in the constructor. fromJson records in a
 * bitmask which keys were seen, then calls either the full constructor or the defaults-aware one,
 * so absent keys keep their Kotlin default values. toJson writes all nine keys in the same fixed
 * order as options.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor
import kotlin.time.Duration

public class InventoryConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InventoryConfig>() {
    /**
     * The index of each name here is the branch number in fromJson's when, so reordering this list
     * means renumbering those branches and their mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "nAV",
            "aAV",
            "nFCRE",
            "tC",
            "rFIS",
            "rTIS",
            "v",
            "aUs",
            "lastFetchedAt",
            )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "navidadVersion")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(),
            "nonFatalCrashReportingEnabled")

    private val nullableTelemetryConfigAdapter: JsonAdapter<TelemetryConfig?> =
            moshi.adapter(TelemetryConfig::class.java, emptySet(), "telemetryConfig")

    private val nullableDurationAdapter: JsonAdapter<Duration?> =
            moshi.adapter(Duration::class.java, emptySet(),
            "configRefreshInterval")

    /**
     * The SkipInvalidElements qualifier makes Moshi pick the list adapter registered for that
     * annotation rather than the plain List adapter.
     */
    private val listOfAdUnitAtSkipInvalidElementsAdapter: JsonAdapter<List<AdUnit>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, AdUnit::class.java),
            setOf(SkipInvalidElements()), "serializedConfigAdUnits")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "lastFetchedAt")

    /**
     * The reflective lookup of the defaults-aware constructor happens on first need and is cached
     * here; two threads racing on that first lookup may both resolve it, and either result is
     * stored.
     */
    @Volatile
    private var constructorRef: Constructor<InventoryConfig>? = null

    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("InventoryConfig").append(')')
    }

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): InventoryConfig {
        var navidadVersion: String? = null
        var appVersion: String? = null
        var nonFatalCrashReportingEnabled: Boolean? = null
        var telemetryConfig: TelemetryConfig? = null
        var configRefreshInterval: Duration? = null
        var configRetryInterval: Duration? = null
        var variant: String? = null
        var serializedConfigAdUnits: List<AdUnit>? = null
        var lastFetchedAt: Long = 0
        // Starts with all bits set, and each key read clears its own bit, 0x01 for nAV up to 0x100
        // for lastFetchedAt, so a bit still set means that property was absent. An explicit JSON
        // null still clears the bit, so null replaces the default.
        var mask: Int = -1
        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    navidadVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x01.inv()
                }
                1 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    nonFatalCrashReportingEnabled = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    telemetryConfig = nullableTelemetryConfigAdapter.fromJson(reader)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    configRefreshInterval = nullableDurationAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    configRetryInterval = nullableDurationAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    variant = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    // Unlike the nullable fields, a JSON null for aUs is rejected with a
                    // JsonDataException naming both the property and the key.
                    serializedConfigAdUnits = listOfAdUnitAtSkipInvalidElementsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("serializedConfigAdUnits", "aUs", reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    // The primitive 0 is kept only when the key is absent; a JSON null here
                    // throws.
                    lastFetchedAt = longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("lastFetchedAt", "lastFetchedAt", reader)
                    mask = mask and 0x100.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 is -1 with the low nine bits cleared, so this branch runs only when all nine
        // keys were present and the primary constructor can be called directly.
        return if (mask == 0xfffffe00.toInt()) {
            InventoryConfig(
                    navidadVersion = navidadVersion,
                    appVersion = appVersion,
                    nonFatalCrashReportingEnabled = nonFatalCrashReportingEnabled,
                    telemetryConfig = telemetryConfig,
                    configRefreshInterval = configRefreshInterval,
                    configRetryInterval = configRetryInterval,
                    variant = variant,
                    serializedConfigAdUnits = serializedConfigAdUnits as List<AdUnit>,
                    lastFetchedAt = lastFetchedAt,
            )
        } else {
            // Some key was missing; for example an object with only aUs and lastFetchedAt leaves
            // mask 0xfffffe7f, with bits 0x01 to 0x40 still set, so the constructor taking the
            // mask and a marker uses defaults for those seven parameters.
            val localConstructor: Constructor<InventoryConfig> = this.constructorRef ?:
                    InventoryConfig::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, Boolean::class.javaObjectType, TelemetryConfig::class.java,
                            Duration::class.java, Duration::class.java, String::class.java,
                            List::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the parameter order above; the trailing null fills the marker slot,
            // and values passed for masked parameters are replaced by defaults.
            localConstructor.newInstance(
                    navidadVersion,
                    appVersion,
                    nonFatalCrashReportingEnabled,
                    telemetryConfig,
                    configRefreshInterval,
                    configRetryInterval,
                    variant,
                    serializedConfigAdUnits,
                    lastFetchedAt,
                    mask,
                    null
            )
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: InventoryConfig?) {
        // A null config is rejected instead of written as JSON null; a nullSafe wrapper is needed
        // for that.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null property values go through the nullable adapters as JSON null; whether their keys
        // then appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("nAV")
        nullableStringAdapter.toJson(writer, value_.navidadVersion)
        writer.name("aAV")
        nullableStringAdapter.toJson(writer, value_.appVersion)
        writer.name("nFCRE")
        nullableBooleanAdapter.toJson(writer, value_.nonFatalCrashReportingEnabled)
        writer.name("tC")
        nullableTelemetryConfigAdapter.toJson(writer, value_.telemetryConfig)
        writer.name("rFIS")
        nullableDurationAdapter.toJson(writer, value_.configRefreshInterval)
        writer.name("rTIS")
        nullableDurationAdapter.toJson(writer, value_.configRetryInterval)
        writer.name("v")
        nullableStringAdapter.toJson(writer, value_.variant)
        writer.name("aUs")
        listOfAdUnitAtSkipInvalidElementsAdapter.toJson(writer, value_.serializedConfigAdUnits)
        writer.name("lastFetchedAt")
        longAdapter.toJson(writer, value_.lastFetchedAt)
        writer.endObject()
    }
}
