package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import kotlinx.coroutines.delay

private const val REQUEST_CONTEXT_POLL_MILLIS = 50L

/** Suspends until the adapter has a request context (it is a plain property, so this polls it). */
internal suspend fun BaseAdAdapter.awaitRequestContext() {
    while (requestContext == null) delay(REQUEST_CONTEXT_POLL_MILLIS)
}
