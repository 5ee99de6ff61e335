package com.elvelin.inventory.navidad.core.common

import com.elvelin.inventory.navidad.o7.services.PersistenceService
import kotlinx.coroutines.runBlocking

/** The user's country code, waiting for it on the calling thread (call it off the main thread). */
fun getUserCountryCodeBlocking(persistenceService: PersistenceService): String =
    runBlocking { persistenceService.getUserCountryCode() }
