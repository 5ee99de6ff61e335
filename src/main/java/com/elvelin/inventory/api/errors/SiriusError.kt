package com.elvelin.inventory.api.errors

/**
 * The code of a [SiriusError]: one enum per stage (config fetch, selection, show), each value with
 * a stable id for logs and telemetry.
 */
interface SiriusErrorCode {
    val id: String
}

/**
 * An error of the SDK. [context] carries details such as the HTTP code of a failed config fetch
 * ("httpCode"), [throwable] the failure behind it.
 */
data class SiriusError(
    val code: SiriusErrorCode,
    val message: String? = null,
    val context: Map<String, Any?> = emptyMap(),
    val throwable: Throwable? = null,
)
