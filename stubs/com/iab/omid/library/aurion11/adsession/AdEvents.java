/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11.adsession;

public final class AdEvents {
    private final AdSession session;
    private boolean impressionOccurred;

    private AdEvents(AdSession session) { this.session = session; }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        return new AdEvents(session);
    }

    public void loaded() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
    }

    public void impressionOccurred() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (impressionOccurred) throw new IllegalStateException("Impression event can only be sent once");
        impressionOccurred = true;
    }
}
