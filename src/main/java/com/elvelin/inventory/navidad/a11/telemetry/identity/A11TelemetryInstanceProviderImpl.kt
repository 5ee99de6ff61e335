/*
 * Keeps a telemetry identity in the app's shared preferences. The first read creates a random UUID
 * string and stores it. A counter is advanced and written back on each call. Both values are
 * reached through the injected lazy preferences, so the preferences are only obtained once one of
 * them is first used.
 */
package com.elvelin.inventory.navidad.a11.telemetry.identity

import android.content.SharedPreferences
import androidx.core.content.edit
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.util.getLongSafe
import com.elvelin.felis.core.util.getStringSafe
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject

/**
 * Provides a persisted telemetry instance id and increasing sequence numbers.
 */
class A11TelemetryInstanceProviderImpl @Inject constructor(
    @AppPreferences private val prefs: Lazy<SharedPreferences>
) : A11TelemetryInstanceProvider {

    private val sequenceLock = Any()

    /**
     * Kotlin's lazy is synchronized by default, so for one instance the stored id is read, or a
     * new UUID is generated and written, at most once. Later reads return the cached string.
     */
    override val instanceId: String by lazy {
        prefs.get().getStringSafe(PREFS_KEY_INSTANCE_ID, null) ?: UUID.randomUUID().toString()
            .also { newUuid ->
                prefs.get().edit { putString(PREFS_KEY_INSTANCE_ID, newUuid) }
            }
    }

    /**
     * The lock makes read, increment and write one step for callers of this instance, so two
     * threads cannot both read 5 and both return 6. With nothing stored, the default 0 makes the
     * first result 1.
     */
    override fun nextSequenceNumber(): Long = synchronized(sequenceLock) {
        prefs.get().getLongSafe(PREFS_KEY_SEQUENCE_NUMBER, 0L)
            .plus(1).also {
                prefs.get().edit {
                    putLong(PREFS_KEY_SEQUENCE_NUMBER, it)
                }
            }
    }

    private companion object {
        const val PREFS_KEY_INSTANCE_ID =
            "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.instanceId"

        const val PREFS_KEY_SEQUENCE_NUMBER =
            "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.sequenceNumber"
    }
}
