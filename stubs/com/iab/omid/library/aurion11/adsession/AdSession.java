/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11.adsession;

import android.view.View;
import com.iab.omid.library.aurion11.Omid;
import java.util.LinkedHashMap;
import java.util.Map;

/** A measured ad: its view, the views allowed over it, and whether it is running. */
public class AdSession {
    final AdSessionConfiguration configuration;
    private View adView;
    private final Map<View, FriendlyObstructionPurpose> obstructions = new LinkedHashMap<>();
    private boolean started;
    private boolean finished;

    AdSession(AdSessionConfiguration configuration) { this.configuration = configuration; }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        if (configuration == null || context == null) throw new IllegalArgumentException("configuration and context are required");
        return new AdSession(configuration);
    }

    public void registerAdView(View view) {
        if (finished) return;
        adView = view;
    }

    /**
     * This stub drops detailedReason; the Open Measurement SDK keeps it alongside the view and
     * purpose of each friendly obstruction.
     */
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) return;
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        obstructions.put(view, purpose);
    }

    public void start() {
        if (finished) throw new IllegalStateException("AdSession is finished");
        if (adView == null) throw new IllegalStateException("No ad view registered");
        started = true;
    }

    public void finish() {
        finished = true;
        adView = null;
        obstructions.clear();
    }

    boolean isStarted() { return started && !finished; }
}
