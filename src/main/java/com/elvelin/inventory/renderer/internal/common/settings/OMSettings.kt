/*
 * Holds Open Measurement settings; the default partner name is the last hyphen-separated part of
 * Omid.getVersion(), and the SDK version is fixed.
 */
package com.elvelin.inventory.renderer.internal.common.settings

import com.iab.omid.library.aurion11.Omid

data class OMSettings(
    val omRequired: Boolean = true,
    val omPartnerName: String = omidPartnerName,
    val sdkVersionName: String = rendererSdkVersionName
) {
    private companion object {
        private val omidVersionParts by lazy {
            Omid.getVersion().split("-")
        }

        private val rendererSdkVersionName get() = "0.9.6"

        private val omidPartnerName get() = omidVersionParts.last()
    }
}
