/*
 * Checks that a lifecycle properties object, filled from an interstitial adapter after a real load
 * through the shared mediation test base, emits show and close analytics events that carry the
 * adapter's values. A static event listener on the analytics class collects each event's name and
 * JSON properties in order. The listener is cleared after the test so no listener stays set on the
 * static class.
 */
package com.drateno.mas.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drateno.mas.mediation.elvelin.MediationSdkRun;
import com.drateno.mas.mediation.elvelin.Yodo1MasAurion11InterstitialAdapter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad-lifecycle properties, synced from a format adapter that loaded an ad, and the events they track. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drateno.mas.analytics")
public class Yodo1MasAdLifecyclePropertiesTest extends MediationSdkRun {
    /**
     * Names and properties are kept in parallel lists, so index 0 of each list belongs to the
     * first event.
     */
    private final List<String> names = new ArrayList<>();
    private final List<JSONObject> tracked = new ArrayList<>();

    @After
    public void stopListening() {
        Yodo1MasDataAnalytics.setEventListener(null);
    }

    @Test
    public void propertiesSyncedFromALoadedAdapterGoIntoTheTrackedEvents() throws Exception {
        Yodo1MasDataAnalytics.setEventListener((name, properties) -> {
            names.add(name);
            tracked.add(properties);
        });
        Yodo1MasAurion11InterstitialAdapter adapter = interstitial("Main_Interstitial");
        adapter.loadInterstitialAdvert(activity);
        // Syncing is done only after the adapter reports loaded, because values such as the ad
        // source checked below come from the load.
        await("load", () -> events.contains("loaded"));

        Yodo1MasAdLifecycleProperties properties = new Yodo1MasAdLifecycleProperties();
        properties.syncFromAdapter(adapter);
        // The open and the click are marked before show and close are tracked, which is why the
        // closed event reports wasClicked as true.
        properties.markAdOpened();
        properties.markClicked();
        properties.trackShow();
        properties.trackClosed();

        assertEquals(List.of("adShow", "adClosed"), names);
        JSONObject show = tracked.get(0);
        assertEquals("interstitial", show.getString("adType"));
        assertEquals("ELVELIN", show.getString("adMediation"));
        assertEquals("Main_Interstitial", show.getString("adMediationUnitId"));
        assertEquals("rtb", show.getString("adSource"));
        assertEquals("Elvelin", show.getString("adNetworkName"));
        assertEquals("interstitial_default", show.getString("adPlacement"));
        assertFalse(show.getBoolean("revenueReport"));
        JSONObject closed = tracked.get(1);
        assertTrue(closed.getBoolean("wasClicked"));
        assertFalse(closed.getBoolean("isRewarded"));
        // Only the key's presence is checked, since the time between open and close depends on how
        // fast the test ran.
        assertTrue(closed.has("viewDurationMs"));
    }
}
