/*
 * Plays one preloaded VAST video inside a FrameLayout, reports its playback events through
 * videoEventDispatcher, and can replace the video with an MRAID end card. The usual order is
 * onVideoPreload, then onShowVideo, then optionally loadEndCard. onVideoPreload stores the cached
 * MediaSource that onShowVideo prepares. The ExoPlayer listener reports start and completion once
 * each, guarded by atomic flags, and drives the quartile tracker and controls. A lifecycle
 * observer, bound when the view is attached, pauses and resumes playback through
 * currentVideoPositionMillis. cleanup releases the player, renderer and cache, and posts view
 * removal to the main looper.
 */
package com.elvelin.inventory.renderer.internal.vast.player

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.MraidEmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.vast.player.cache.VastVideoCache
import com.elvelin.inventory.renderer.internal.vast.player.clicklistener.OnClickNoSwipeListener
import com.elvelin.inventory.renderer.internal.vast.player.controls.VideoControls
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.internal.vast.player.stopwatch.QuartileTracker
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A specialized video player for VAST ads.
 *
 * This view encapsulates an [ExoPlayer] instance, manages its lifecycle in sync with an
 * associated [LifecycleOwner], and handles the playback state of a VAST video creative.
 *
 * Its key features are:
 * - Holding the video player as a child View.
 * - Loading and displaying an MRAID end card once it is ready.
 * - Observing the host's lifecycle to automatically pause/resume playback during app backgrounding.
 *
 * @param activity The activity used by the player.
 * @param videoEventDispatcher A function to send [VastVideoEvent] to the parent renderer.
 * @param rendererSettings These are used by e.g. MraidEmbeddedInternalRenderer when loading/showing the end card.
 * @param scope A [CoroutineScope] to manage asynchronous operations.
 */
internal class VastVideoPlayerView(
    activity: Activity,
    private val videoEventDispatcher: (VastVideoEvent) -> Unit,
    private val rendererSettings: RendererSettings,
    private val scope: CoroutineScope,
) : FrameLayout(activity) {

    /**
     * Created on first use. When the callback's flag is true it dispatches VIDEO_MUTED and sets
     * the player volume to 0; otherwise it dispatches VIDEO_UNMUTED and sets the volume to 1.
     */
    val controls: VideoControls by lazy {
        VideoControls(context, !rendererSettings.isFullscreen) {
            exoPlayer.volume = if (it) {
                videoEventDispatcher(VastVideoEvent.VIDEO_MUTED)
                0f
            } else {
                videoEventDispatcher(VastVideoEvent.VIDEO_UNMUTED)
                1f
            }
        }
    }
    /**
     * Read from controls on every access, so reading it builds the controls if they do not exist
     * yet.
     */
    val friendlyObstructions: Map<View, FriendlyObstructionPurpose> get() = controls.getFriendlyObstructions()
    /**
     * ExoPlayer duration in milliseconds; until the media's duration is known, ExoPlayer returns
     * C.TIME_UNSET, which is negative.
     */
    val duration: Float get() = exoPlayer.duration.toFloat()
    val volume: Float get() = exoPlayer.volume
    /**
     * Starts false; the touch listener on exoPlayerView dispatches VIDEO_CLICKED only while this
     * is true.
     */
    var isClickEnabled = false
    /**
     * Set only when loadEndCard shows a view, and cleared by cleanup's posted teardown; while it
     * is non-null, lifecycle pause and resume return early.
     */
    var endCardView: View? = null
        private set

    private val vastVideoCache by lazy { VastVideoCache(context.applicationContext) }
    private var mediaSource: MediaSource? = null
    /**
     * getAndSet makes VIDEO_SHOWN/VIDEO_STARTED and VIDEO_COMPLETED fire once per playback even if
     * the player re-enters READY or ENDED; cleanup resets both.
     */
    private val isVideoStartedReported = AtomicBoolean(false); private val isVideoCompletedReported = AtomicBoolean(false)
    /**
     * Lazy, so it is built on first READY; it forwards its events to the dispatcher and progress
     * values to controls. It is started on first READY and on resume, and stopped on pause and in
     * stopPlayer.
     */
    private val quartileTracker by lazy {
        QuartileTracker(exoPlayer,
            scope,
            { videoEventDispatcher.invoke(it) },
            { controls.onVideoProgressUpdate(it) })
    }
    /**
     * Built during construction. playWhenReady is true, so playback begins as soon as onShowVideo
     * prepares a source. Fullscreen starts at volume 1, other modes start muted.
     */
    private val exoPlayer: ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = true
            volume = if (rendererSettings.isFullscreen) 1f else 0f
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playerState: Int) {
                    log("onPlayerStateChanged - playerState = $playerState")
                    when (playerState) {
                        // READY can recur after buffering or a seek; only the first one reports
                        // start events, but controls are refreshed every time.
                        Player.STATE_READY -> {
                            val wasAlreadySet = isVideoStartedReported.getAndSet(true)
                            if (!wasAlreadySet) {
                                log("Reporting video started for the first time")
                                videoEventDispatcher(VastVideoEvent.VIDEO_SHOWN)
                                videoEventDispatcher(VastVideoEvent.VIDEO_STARTED)
                                quartileTracker.startTracking()
                            } else {
                                log("Video already started, not reporting again")
                            }
                            // remainingSeconds uses the live playback position, clamped to 0. With
                            // a 30000 ms video: at the start it gives 30; at 12500 it gives 17,
                            // because integer division drops the 0.5.
                            controls.onVideoStarted(
                                remainingSeconds = ((exoPlayer.duration - exoPlayer.currentPosition.coerceAtLeast(0)) / 1000).toInt()
                            )
                        }

                        // Setting the position to the duration makes isVideoCompleted true, so
                        // later pause and resume calls do nothing.
                        Player.STATE_ENDED -> {
                            val alreadyCompleted = isVideoCompletedReported.getAndSet(true)
                            if (!alreadyCompleted) {
                                log("Reporting video completed for the first time")
                                videoEventDispatcher(VastVideoEvent.VIDEO_COMPLETED)
                            } else {
                                log("Video already completed, not reporting again")
                            }
                            controls.hideVideoControls()
                            currentVideoPositionMillis = exoPlayer.duration
                        }

                        Player.STATE_BUFFERING,
                        Player.STATE_IDLE -> {}
                    }
                }

                // Any playback error ends the ad: ERROR then CLOSED are dispatched, and cleanup
                // releases the player.
                override fun onPlayerError(error: PlaybackException) {
                    logW("onPlayerError - error = ${error.localizedMessage}")
                    videoEventDispatcher(VastVideoEvent.VIDEO_ERROR)
                    videoEventDispatcher(VastVideoEvent.VIDEO_CLOSED)
                    cleanup()
                }
            })
        }

    /**
     * Built eagerly after exoPlayer, so the player is already set; the built-in controller is off
     * because VideoControls supplies the UI.
     */
    val exoPlayerView =
        PlayerView(context).apply {
            player = exoPlayer
            useController = false
            setOnTouchListener(object : OnClickNoSwipeListener() {
                override fun onClicked() {
                    if (isClickEnabled) {
                        videoEventDispatcher.invoke(VastVideoEvent.VIDEO_CLICKED)
                    } else {
                        log("Video can't be clicked yet")
                    }
                }
            })
            // These layout params go on the outer view, not on the PlayerView, which is added as
            // this view's first child during construction.
            this@VastVideoPlayerView.layoutParams =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this@VastVideoPlayerView.addView(this)
        }.apply {
            this@VastVideoPlayerView.setBackgroundColor(Color.BLACK)
        }

    private var endCardRenderer: MraidEmbeddedInternalRenderer? = null
    /**
     * -1 means no position has been saved; resume acts only after a pause stored a value, e.g.
     * pausing at 12500 ms saves 12500 and resume seeks back there.
     */
    private var currentVideoPositionMillis: Long = -1
    /**
     * Set once by stopPlayer; after that, pause and resume return early and do not touch the
     * released player.
     */
    private val isPlayerReleased = AtomicBoolean(false)
    /**
     * Written only by the observer's onPause, so ON_RESUME resumes only if that lifecycle pause
     * actually paused playback.
     */
    private var isPausedByLifecycle = false
    private var lifecycleOwner: LifecycleOwner? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * With a 30000 ms video, ENDED stores 30000, so this reads true. While the duration is still
     * C.TIME_UNSET it also reads true, because any saved position exceeds that negative value.
     */
    private val isVideoCompleted: Boolean
        get() = currentVideoPositionMillis >= exoPlayer.duration

    /**
     * onPause records whether playback was really paused, onResume undoes only that pause, and
     * onDestroy runs the full cleanup.
     */
    private val vastLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            if (isPausedByLifecycle) {
                resumeVideoFromLifecycle()
            }
        }

        override fun onPause(owner: LifecycleOwner) {
            isPausedByLifecycle = pauseVideoFromLifecycle()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            cleanup()
        }
    }

    /**
     * A ViewTreeLifecycleOwner can only be found once the view is in a window, so binding waits
     * until now.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindToNearestLifecycleOwner()
    }

    /**
     * Pausing first saves the position. isPausedByLifecycle is not set here; on re-attach,
     * rebinding to a RESUMED owner calls resume directly.
     */
    override fun onDetachedFromWindow() {
        pauseVideoFromLifecycle()
        unbindFromLifecycleOwner()
        super.onDetachedFromWindow()
    }

    /**
     * Preloads the video resource.
     * @param mediaSourceUrl The URL of the video to buffer.
     * @return Whether the preload succeeded.
     */
    suspend fun onVideoPreload(mediaSourceUrl: String): Boolean {
        // On success, the prefix-cached MediaSource is kept for onShowVideo. On failure, only a
        // warning is logged and false is returned, leaving mediaSource as it was.
        log("onVideoPreload - mediaSourceUrl = $mediaSourceUrl")
        return vastVideoCache.preloadMediaSourcePrefix(Uri.parse(mediaSourceUrl))
            .onSuccess { mediaSource = it }
            .onFailure { logW("onVideoPreload - caching interrupted - ${it.message}", it) }
            .isSuccess
    }

    /**
     * Without a preloaded source nothing is prepared, yet VIDEO_PLAY is still dispatched. With a
     * source, resetPosition=true starts from the default position, and READY then triggers the
     * start events.
     */
    fun onShowVideo() {
        log("onShowVideo")
        controls.addNavigationControls(this)
        mediaSource?.let { mediaSource: MediaSource ->
            exoPlayer.apply {
                setMediaSource(mediaSource, true)
                prepare()
            }
        }
        videoEventDispatcher.invoke(VastVideoEvent.VIDEO_PLAY)
    }

    /**
     * Resumes playback if it was previously paused.
     */
    fun onResume() {
        // Same guarded path as lifecycle resume, so it does nothing unless a pause saved a
        // position and the video is unfinished.
        resumeVideoFromLifecycle()
    }

    /**
     * Pauses the player.
     */
    fun onPause() {
        // Its return value is dropped, so isPausedByLifecycle is unchanged and a later ON_RESUME
        // will not resume on its own.
        pauseVideoFromLifecycle()
    }

    /**
     * Loads HTML content into an MRAID end card and displays it when ready.
     * Once loaded, the player is stopped and the video player view is removed.
     * @param content The HTML content for the end card.
     * @return The embedded end card view, or null if loading or showing failed.
     */
    suspend fun loadEndCard(content: String): View? {
        // Returns the shown end card if one exists. Otherwise it starts loading through a new
        // renderer and suspends until a listener callback completes the deferred with a view or
        // with null.
        log("loadEndCard")
        if (endCardView != null) {
            return endCardView
        }

        val updatableExceptionDeferred = CompletableDeferred<View?>()

        endCardRenderer = MraidEmbeddedInternalRenderer(scope = scope,
            settings = rendererSettings,
            listener = object : RendererListener {
                override fun onLoaded() {
                    // The player is released before the end card is shown. Removing exoPlayerView
                    // and setting endCardView makes the lifecycle pause and resume paths return
                    // early from then on.
                    exoPlayerView.videoSurfaceView?.apply { setBackgroundColor(Color.BLACK) }
                    stopPlayer()
                    val renderedEndCard = endCardRenderer?.show(context as Activity)?.apply {
                        layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                    exoPlayer.playWhenReady = false
                    this@VastVideoPlayerView.removeView(exoPlayerView)
                    renderedEndCard?.let { this@VastVideoPlayerView.addView(it) }
                    endCardView = renderedEndCard
                    updatableExceptionDeferred.complete(renderedEndCard)
                }

                // Intentionally empty; the renderer's completion is not reported.
                override fun onCompleted() {

                }

                // The end card's close, click and show events are forwarded as their
                // VIDEO_END_CARD_* counterparts.
                override fun onClosed() {
                    videoEventDispatcher.invoke(VastVideoEvent.VIDEO_END_CARD_CLOSE)
                }

                override fun onClicked() {
                    videoEventDispatcher.invoke(VastVideoEvent.VIDEO_END_CARD_CLICK)
                }

                override fun onShown() {
                    videoEventDispatcher.invoke(VastVideoEvent.VIDEO_END_CARD_SHOW)
                }

                // Show or load failure resumes the caller with null and leaves the player running;
                // if the deferred has already completed, complete returns false and nothing
                // changes.
                override fun onShowFailed(error: RendererError) {
                    updatableExceptionDeferred.complete(null)
                }

                override fun onLoadFailed(error: RendererError) {
                    updatableExceptionDeferred.complete(null)
                }
            })
        // context is the Activity given to the constructor, so the cast holds.
        endCardRenderer!!.load(context as Activity,
            content
        )
        // Suspends until one of the completing callbacks runs; if none ever fires, this call does
        // not return.
        return updatableExceptionDeferred.await()
    }

    /**
     * Completely releases the player and other resources.
     */
    fun cleanup() {
        // Runs on player error, on lifecycle destroy, or when called directly; repeating it is
        // harmless to the player because stopPlayer is guarded. Unbinding first stops lifecycle
        // callbacks during teardown.
        log("cleanup")
        unbindFromLifecycleOwner()
        stopPlayer()
        // Release renderer + cache
        try { endCardRenderer?.cleanup() } catch (_: Throwable) {}
        endCardRenderer = null
        try { vastVideoCache.release() } catch (_: Throwable) {}
        // View teardown is posted to the main thread
        mainHandler.post {
            try {
                removeView(exoPlayerView)
                endCardView?.let { removeView(it) }
                endCardView = null
            } catch (t: Throwable) { logW("cleanup: view teardown failed", t) }
        }
        // Reset after teardown so a fresh playback would report its start and completion again.
        isVideoStartedReported.set(false)
        isVideoCompletedReported.set(false)
    }

    /**
     * Without an owner, only the public onPause and onResume control playback. A new owner
     * replaces the old observer, and if it is already RESUMED, a resume is attempted at once.
     */
    private fun bindToNearestLifecycleOwner() {
        val nearestLifecycleOwner = findViewTreeLifecycleOwner()
        if (nearestLifecycleOwner == null) {
            logW(
                "No ViewTreeLifecycleOwner found. Video lifecycle will not be automatic."
            )
            return
        }

        if (lifecycleOwner != nearestLifecycleOwner) {
            unbindFromLifecycleOwner()
            lifecycleOwner = nearestLifecycleOwner
            nearestLifecycleOwner.lifecycle.addObserver(vastLifecycleObserver)
            if (nearestLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                resumeVideoFromLifecycle()
            }
        }
    }

    /**
     * Clearing the reference makes the next bind see a different owner and add the observer again.
     */
    private fun unbindFromLifecycleOwner() {
        lifecycleOwner?.lifecycle?.removeObserver(vastLifecycleObserver)
        lifecycleOwner = null
    }

    /**
     * Once released or replaced by the end card, the player must not be touched.
     */
    private fun resumeVideoFromLifecycle() {
        if (isPlayerReleased.get() || endCardView != null) {
            return
        }
        log("resumeVideoFromLifecycle")
        // Resuming needs a saved position, paused playback and an unfinished video. Otherwise it
        // sends no VIDEO_RESUMED and does not restart the tracker.
        if (currentVideoPositionMillis >= 0 && !exoPlayer.playWhenReady && !isVideoCompleted) {
            // The PlayerView resumes first, then the player seeks to the saved position so
            // playback continues where the pause stored it.
            exoPlayerView.onResume()
            exoPlayer.seekTo(currentVideoPositionMillis)
            exoPlayer.playWhenReady = true
            videoEventDispatcher(VastVideoEvent.VIDEO_RESUMED)
            quartileTracker.startTracking()
        }
    }

    /**
     * Returns true only when this call actually paused playback; the observer stores the result to
     * decide whether ON_RESUME should resume.
     */
    private fun pauseVideoFromLifecycle(): Boolean {
        if (isPlayerReleased.get() || endCardView != null) {
            return false
        }
        log("pauseVideoFromLifecycle")
        // Pauses only when playback is wanted and unfinished, saving the current position for
        // resume, e.g. 12500 ms.
        if (exoPlayer.playWhenReady && !isVideoCompleted) {
            exoPlayerView.onPause()
            currentVideoPositionMillis = exoPlayer.currentPosition
            exoPlayer.playWhenReady = false
            videoEventDispatcher(VastVideoEvent.VIDEO_PAUSED)
            quartileTracker.stopTracking()
            return true
        }
        return false
    }

    /**
     * getAndSet makes this run once. Stop and release are posted to the main looper, while the
     * tracker is stopped immediately on the calling thread.
     */
    private fun stopPlayer() {
        if (!isPlayerReleased.getAndSet(true)) {
            log("Stopping and releasing ExoPlayer")
            // Stop and release are posted to the main thread.
            mainHandler.post {
                try {
                    exoPlayer.stop()
                    exoPlayer.release()
                } catch (t: Throwable) { logW("stopPlayer: release failed", t) }
            }
            quartileTracker.stopTracking()
        }
    }

    /**
     * Debug and warning log helpers that prefix every message with the class name under the VAST
     * tag.
     */
    private fun log(msg: String) = RLog.d(RLog.Tag.VAST, "[VastVideoPlayerView] $msg")

    private fun logW(msg: String, throwable: Throwable? = null) =
        RLog.w(RLog.Tag.VAST, "[VastVideoPlayerView] $msg", throwable)
}
