/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11.adsession;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final List<VerificationScriptResource> verificationScripts;

    private AdSessionContext(Partner partner, WebView webView, List<VerificationScriptResource> scripts) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        this.partner = partner;
        this.webView = webView;
        this.verificationScripts = scripts;
    }

    /**
     * This stub ignores contentUrl and customReferenceData, while the Open Measurement SDK keeps
     * both in the context and returns them from its getters.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (webView == null) throw new IllegalArgumentException("WebView is null");
        return new AdSessionContext(partner, webView, new ArrayList<>());
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        return new AdSessionContext(partner, null, new ArrayList<>(verificationScriptResources));
    }
}
