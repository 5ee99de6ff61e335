/*
 * Small conversions and lookups on adapters used by selection and the external adapters.
 */
package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.adapter.DisableReason

/** The price threshold from the adapter's RTB payload, or null when none is configured. */
fun AdAdapter.getAdapterPriceThreshold(): Double? =
    creationContext.rtb.adapterPayload.priceThreshold?.toDouble()

/** Maps an external network module's disable reason to the adapter's own. */
fun DisableReason.toAdapterDisableReason(): AdAdapter.DisableReason = when (this) {
    DisableReason.ChildDirected -> AdAdapter.DisableReason.CHILD_DIRECTED
}
