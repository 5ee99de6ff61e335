/*
 * Receives the outcome of one creative markup fetch: the markup text, or a failure message.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication

/** The outcome of [RtbFetcher.fetchCreative]. */
interface CreativeFetchCallback {
    fun onCreativeFetchSuccess(creative: String)

    fun onCreativeFetchFailure(errorMessage: String)
}
