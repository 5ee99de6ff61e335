package com.elvelin.inventory.api.errors

/** The outcome of an SDK operation: a value or a [SiriusError]. */
sealed class SiriusResult<out T> {
    data class Success<out T>(val value: T) : SiriusResult<T>()

    data class Failure(val error: SiriusError) : SiriusResult<Nothing>()
}

/** The value on success, null on failure. */
fun <T> SiriusResult<T>.valueOrNull(): T? = (this as? SiriusResult.Success<T>)?.value
