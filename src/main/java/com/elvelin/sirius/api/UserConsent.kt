package com.elvelin.sirius.api

/** The user's consent to personalized ads under the law of [jurisdiction]. */
data class UserConsent(
    val jurisdiction: Jurisdiction,
    val consent: Boolean,
) {
    enum class Jurisdiction {
        GDPR,
    }
}
