/*
 * Drives the rewarded and interstitial format adapters through the shared mediation test base to
 * see how they fail: an unknown ad unit, a show on a finishing activity, and a repeated load. Each
 * test reads the events list that the base's recorder fills from the adapter's callbacks, waiting
 * with await until something arrives.
 */
package com.drateno.mas.mediation.elvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The failures the format adapters report to the mediation SDK, and the load they refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drateno.mas.mediation.elvelin")
public class Yodo1MasAurion11AdapterErrorsTest extends MediationSdkRun {

    @Test
    public void anAdUnitTheSdkDoesNotKnowFailsToLoad() throws Exception {
        Yodo1MasAurion11RewardAdapter adapter = reward("No_Such_Unit");

        adapter.loadRewardAdvert(activity);
        await("load", () -> !events.isEmpty());

        // Errors are recorded as error:code:message, so this is a single error with code -600202
        // and no loaded event.
        assertEquals(List.of("error:-600202:InvalidAdUnit"), events);
        assertFalse(adapter.isRewardAdLoaded());
    }

    @Test
    public void aShowOnAnActivityThatIsGoingAwayFails() throws Exception {
        Yodo1MasAurion11InterstitialAdapter adapter = interstitial("Applovin_Interstitial");
        adapter.loadInterstitialAdvert(activity);
        await("load", () -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);

        // The activity is finished before the show, so the show fails; afterwards the adapter no
        // longer reports a loaded ad.
        activity.finish();
        adapter.showInterstitialAdvertFromActivity(activity);
        await("show failure", () -> events.size() > 1);

        assertEquals("error:-600201:Other", events.get(events.size() - 1));
        assertFalse(adapter.isInterstitialAdLoaded());
    }

    @Test
    public void aSecondLoadWhileTheFirstIsLoadingIsSkipped() throws Exception {
        Yodo1MasAurion11RewardAdapter adapter = reward("Main_Rewarded");
        adapter.loadRewardAdvert(activity);
        // The stamp comes from the first call, and the 5 ms sleep means a second load that was
        // accepted would have set a later stamp.
        long firstStart = adapter.adLoadStartTimeStamp;
        Thread.sleep(5);

        adapter.loadRewardAdvert(activity);

        assertEquals(firstStart, adapter.adLoadStartTimeStamp);
        await("load", () -> !events.isEmpty());
        // One more second of idling gives any second load time to report, so a single loaded event
        // shows that only one load ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("loaded"), events);
    }
}
