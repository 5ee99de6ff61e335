package com.elvelin.inventory.navidad.o7.services

import com.elvelin.felis.core.info.EnvironmentInfo
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The user data the SDK keeps for requests. */
class PersistenceService @Inject constructor(private val environmentInfo: EnvironmentInfo) {
    /** The user's country code: the country of the device locale. */
    suspend fun getUserCountryCode(): String = withContext(Dispatchers.IO) { environmentInfo.countryCode }
}
