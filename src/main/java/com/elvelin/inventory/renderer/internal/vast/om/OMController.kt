/*
 * Wraps the Open Measurement SDK for one VAST video. initController activates the SDK,
 * configureAndStartAdSession builds and starts one native video session and sends loaded and
 * impression, and the media methods then report playback through the stored MediaEvents. Setup and
 * media failures are logged, not thrown, and media calls do nothing until MediaEvents exist.
 * finish clears both references, so a later configure call can start a new session.
 */
package com.elvelin.inventory.renderer.internal.vast.om

import android.app.Activity
import android.view.View
import com.elvelin.inventory.renderer.internal.common.settings.OMSettings
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.iab.omid.library.aurion11.Omid
import com.iab.omid.library.aurion11.adsession.AdEvents
import com.iab.omid.library.aurion11.adsession.AdSession
import com.iab.omid.library.aurion11.adsession.AdSessionConfiguration
import com.iab.omid.library.aurion11.adsession.AdSessionContext
import com.iab.omid.library.aurion11.adsession.CreativeType
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aurion11.adsession.ImpressionType
import com.iab.omid.library.aurion11.adsession.Owner
import com.iab.omid.library.aurion11.adsession.Partner
import com.iab.omid.library.aurion11.adsession.media.InteractionType
import com.iab.omid.library.aurion11.adsession.media.MediaEvents
import kotlinx.coroutines.CoroutineScope

/**
 * Open Measurement for a VAST video: one native video session with the ad's verification
 * scripts, and the media events of the playback.
 */
internal class OMController(private val omSettings: OMSettings, private val scope: CoroutineScope) {
    private var adSession: AdSession? = null
    private var mediaEvents: MediaEvents? = null

    fun initController(activity: Activity) {
        if (!Omid.isActive()) Omid.activate(activity.applicationContext)
    }

    fun configureAndStartAdSession(
        adView: View,
        friendlyObstructions: Map<View, FriendlyObstructionPurpose>,
        vastMediaConfig: VastMediaConfig,
    ) {
        // A second call keeps the running session; adSession is set only after a full start, so a
        // failed attempt can be retried.
        if (adSession != null) return
        runCatching {
            val partner = Partner.createPartner(omSettings.omPartnerName, omSettings.sdkVersionName)
            // Verification scripts come from the ad's extensions, read according to the ad's VAST
            // version.
            val scripts = parseAdVerificationsExtension(vastMediaConfig.adExtensions, vastMediaConfig.adVastVersion)
                .getVerificationScripts()
            val context = AdSessionContext.createNativeAdSessionContext(partner, scripts, null, null)
            // A video creative whose impression counts from first render, with native owners for
            // both impression and media events.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false,
            )
            val session = AdSession.createAdSession(configuration, context)
            session.registerAdView(adView)
            friendlyObstructions.forEach { (view, purpose) -> session.addFriendlyObstruction(view, purpose, null) }
            // Media and ad event objects are created before start(), as the OM SDK requires;
            // loaded and impression follow right after start().
            mediaEvents = MediaEvents.createMediaEvents(session)
            val adEvents = AdEvents.createAdEvents(session)
            session.start()
            adEvents.loaded()
            adEvents.impressionOccurred()
            adSession = session
        }.onFailure { RLog.w(RLog.Tag.OM, "[OMController] ad session not started", it) }
    }

    /** [duration] is the player's, in milliseconds; the media event takes seconds. */
    fun startMediaAdEvent(duration: Float, volume: Float) = media { start(duration / 1000f, volume) }

    fun firstMediaAdEvent() = media { firstQuartile() }

    fun midMediaAdEvent() = media { midpoint() }

    fun thirdMediaAdEvent() = media { thirdQuartile() }

    fun completeMediaAdEvent() = media { complete() }

    fun skippedMediaAdEvent() = media { skipped() }

    fun pauseMediaAdEvent() = media { pause() }

    fun resumeMediaAdEvent() = media { resume() }

    fun volumeMediaAdEvent(volume: Float) = media { volumeChange(volume) }

    fun clickMediaAdEvent() = media { adUserInteraction(InteractionType.CLICK) }

    /** The end card replaced the video as the measured view. */
    fun updateMainAdView(view: View) {
        // Errors from re-registering are dropped without logging, and nothing happens when no
        // session exists.
        runCatching { adSession?.registerAdView(view) }
    }

    /**
     * Unlike the other calls this is not wrapped, so an exception from the session's finish()
     * reaches the caller and leaves the fields set.
     */
    fun finish() {
        adSession?.finish()
        adSession = null
        mediaEvents = null
    }

    /**
     * Runs block on the current MediaEvents, skipping it when none exist, and logs any exception
     * under the OM tag.
     */
    private fun media(block: MediaEvents.() -> Unit) {
        runCatching { mediaEvents?.block() }.onFailure { RLog.w(RLog.Tag.OM, "[OMController] media event failed", it) }
    }
}
