package com.drateno.mas.mediation.elvelin;

import com.elvelin.sirius.api.UserConsent;

/**
 * Builds the Elvelin SDK's privacy values from the mediation SDK's flags.
 */
final class Yodo1MasAurion11Privacy {

    private Yodo1MasAurion11Privacy() {
    }

    /**
     * The mediation SDK's GDPR flag is the user's consent under GDPR.
     */
    static UserConsent buildGdprUserConsent(boolean consent) {
        return new UserConsent(UserConsent.Jurisdiction.GDPR, consent);
    }
}
