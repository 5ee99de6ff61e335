/*
 * Stand-in for the mediation SDK (outside code): the types shared by network adapters and format
 * adapters, so both see AdId and AdvertStatus as their own.
 */
package com.drateno.mas.mediation;

public interface Yodo1MasAdvert {
    /** The ad unit id a format adapter loads. */
    class AdId {
        public final String adId;

        public AdId(String adId) {
            this.adId = adId;
        }
    }

    /** Where a format adapter's ad is: nothing, loading, loaded (ready to show), or showing. */
    enum AdvertStatus {
        NONE,
        LOADING,
        LOADED,
        SHOWING
    }
}
