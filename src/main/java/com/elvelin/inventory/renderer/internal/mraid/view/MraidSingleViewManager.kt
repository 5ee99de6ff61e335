/*
 * Hosts a single MRAID creative in a WebView and relays state between the page and the native
 * host. Construction builds and configures the WebView with its client, JavaScript bridge and
 * touch listener. render() loads the processed HTML once and starts forwarding volume broadcasts.
 * Lifecycle and orientation methods push visibility, exposure and metrics commands to the page on
 * the Main dispatcher. Inbound bridge commands become receiver events and owner callbacks, and
 * page load can start an Open Measurement session. cleanup() runs once: it unregisters the volume
 * receiver, tells the page it is hidden, finishes any session and destroys the WebView.
 */
package com.elvelin.inventory.renderer.internal.mraid.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.common.settings.OMSettings
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEvent
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEventReceiver
import com.elvelin.inventory.renderer.internal.mraid.html.HtmlProcessor
import com.elvelin.inventory.renderer.internal.mraid.js.MraidDisplayMetrics
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundCommand
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface
import com.elvelin.inventory.renderer.internal.mraid.js.MraidOutboundCommand
import com.elvelin.inventory.renderer.internal.mraid.js.executeJavaScript
import com.elvelin.inventory.renderer.internal.mraid.model.MraidPlacement
import com.elvelin.inventory.renderer.utils.intent.UriActionHandler
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.iab.omid.library.aurion11.adsession.AdSession
import com.iab.omid.library.aurion11.adsession.AdSessionConfiguration
import com.iab.omid.library.aurion11.adsession.AdSessionContext
import com.iab.omid.library.aurion11.adsession.CreativeType
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.aurion11.adsession.ImpressionType
import com.iab.omid.library.aurion11.adsession.Owner
import com.iab.omid.library.aurion11.adsession.Partner

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the WebView for one creative. isExpanded forces the interstitial placement, turns off the
 * background-preload path in the client and makes onShow do nothing.
 */
internal class MraidSingleViewManager(
    val activity: Activity,
    val content: String,
    private val isExpanded: Boolean,
    private val scope: CoroutineScope,
    private val receiver: MraidEventReceiver,
    private val rendererSettings: RendererSettings,
) {
    /**
     * Assigned only in configureAndStartAdSession, just before start is attempted, so cleanup
     * finishes the session even when start threw; it stays null when OM is not required or the
     * page never loaded.
     */
    private var adSession: AdSession? = null
    private val appContext = activity.applicationContext
    private val audioManager: AudioManager by lazy {
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Expanded or fullscreen gives INTERSTITIAL, anything else STANDARD_BANNER; for example, a
     * non-expanded ad with isFullscreen true is still treated as interstitial. First read happens
     * inside createWebView during construction.
     */
    private val placement: MraidPlacement by lazy {
        if (isExpanded || rendererSettings.isFullscreen) {
            MraidPlacement.INTERSTITIAL
        } else {
            MraidPlacement.STANDARD_BANNER
        }
    }

    /**
     * Takes a lambda rather than the WebView itself because this lazy value is first forced inside
     * createWebView, before the webView field has been assigned.
     */
    private val displayMetrics: MraidDisplayMetrics by lazy {
        MraidDisplayMetrics(activity, placement) { webView }
    }

    /**
     * Set once by render; onOrientationChange does nothing until it is true.
     */
    private val renderingDone = AtomicBoolean(false)

    // Guards against double cleanup
    private val isCleanedUp = AtomicBoolean(false)

    // Guards volume observer registration so cleanup() is safe to call before render()
    private val isVolumeObserverRegistered = AtomicBoolean(false)

    // Handler used to defer webView.destroy() until after adSession.finish()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Owner-supplied hooks, each fired from a single path: onClose on Unload, onCloseRequest on
     * Close, onRewardReceived on RewardGranted, onRenderError on a client load error.
     */
    var onClose: (() -> Unit)? = null
    var onCloseRequest: (() -> Unit)? = null
    var onRewardReceived: (() -> Unit)? = null
    var onRenderError: (() -> Unit)? = null

    /**
     * On each volume broadcast, reads the current and maximum music-stream volume and sends both
     * to the page, for example 7 and 15, leaving any scaling to the creative.
     */
    private val volumeObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == VOLUME_CHANGE_ACTION) {
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                scope.launch(Dispatchers.Main) {
                    webView.executeJavaScript(MraidOutboundCommand.SetAudioVolumeChange(currentVolume, maxVolume))
                }
            }
        }
    }

    /**
     * Built in the initializer, so every non-lazy field declared above is already set when
     * createWebView runs; placement and displayMetrics are lazy and get forced here.
     */
    private val webView = createWebView()

    fun getWebView() = webView

    /**
     * Safe to call repeatedly: getAndSet lets only the first call load content and register the
     * receiver.
     */
    fun render() {
        log("render")

        if (!renderingDone.getAndSet(true)) {
            // Relative references in the creative resolve against the app's asset folder.
            val baseUrl = "file:///android_asset/"
            // The OM flag goes to the HTML preparation step, so the markup loaded depends on
            // whether an OM session will follow.
            val mraidHtml = HtmlProcessor.prepareMraidHtml(content, rendererSettings.omSettings.omRequired)
            webView.loadDataWithBaseURL(baseUrl, mraidHtml, "text/html", "UTF-8", null)

            appContext.registerReceiver(volumeObserver, IntentFilter(VOLUME_CHANGE_ACTION))
            // Recorded so cleanup unregisters only what was actually registered.
            isVolumeObserverRegistered.set(true)
        } else {
            log("already rendered")
        }
    }

    /**
     * Only a non-expanded ad preloaded in the background is told its state is now "default"; every
     * other case just logs.
     */
    fun onShow() {
        scope.launch(Dispatchers.Main) {
            if (!isExpanded) {
                if (rendererSettings.preloadInBackground) {
                    log("onShow no-op due to preloadInBackground == false")
                    webView.executeJavaScript(MraidOutboundCommand.SetStateChanged(state = "default"))
                } else {
                    log("onShow no-op due to preloadInBackground == false")
                }
            } else {
                log("onShow no-op for expanded")
            }
        }
    }

    /**
     * Resumes the WebView and reports the page visible and exposed; mirrors onPause.
     */
    fun onResume() {
        log("onResume")
        scope.launch(Dispatchers.Main) {
            webView.onResume()
            webView.executeJavaScript(MraidOutboundCommand.SetVisibilityChange(true))
            webView.executeJavaScript(MraidOutboundCommand.SetExposureChange(true, displayMetrics))
        }
    }

    fun onPause() {
        log("onPause")
        scope.launch(Dispatchers.Main) {
            webView.onPause()
            webView.executeJavaScript(MraidOutboundCommand.SetVisibilityChange(false))
            webView.executeJavaScript(MraidOutboundCommand.SetExposureChange(false, displayMetrics))
        }
    }

    fun onOrientationChange() {
        log("onOrientationChange")
        // Skipped before render because there is no loaded page to update.
        if (!renderingDone.get()) return

        scope.launch(Dispatchers.Main) {
            val webView = webView
            // Screen metrics, size and exposure are sent in this order, spaced by the client's
            // delay between commands.
            val commands = listOf(
                MraidOutboundCommand.SetScreenMetrics(displayMetrics),
                MraidOutboundCommand.SetSizeChanged(displayMetrics),
                MraidOutboundCommand.SetExposureChange(true, displayMetrics),
            )
            commands.forEach { command ->
                webView.executeJavaScript(command, delayBetweenCommands = MraidWebViewClient.DELAY_BETWEEN_COMMANDS)
            }
        }
    }

    /**
     * Runs at most once; later calls only log. Works even if render was never called.
     */
    fun cleanup() {
        log("cleanup")
        if (isCleanedUp.getAndSet(true)) {
            log("cleanup no-op (already cleaned)")
            return
        }

        // getAndSet(false) guarantees a single unregister; runCatching swallows the exception
        // unregisterReceiver throws for a receiver that is not registered.
        if (isVolumeObserverRegistered.getAndSet(false)) {
            runCatching { appContext.unregisterReceiver(volumeObserver) }
        }

        // Posted to the main looper ahead of the destroy task, so the page hears it is not
        // viewable and the WebView is paused before teardown; with no session both tasks are plain
        // posts and run in FIFO order.
        mainHandler.post {
            runCatching {
                log("cleanup: signaling not viewable to stop media")
                // Signal the creative that it is no longer visible before the WebView is torn down.
                webView.evaluateJavascript(MraidOutboundCommand.SetVisibilityChange(false).jsCommand, null)
                webView.onPause()
                webView.evaluateJavascript(
                    MraidOutboundCommand.SetExposureChange(false, displayMetrics).jsCommand,
                    null,
                )
            }
        }

        val session = adSession
        if (session != null) {
            // Finish the OM session before the WebView is destroyed.
            log("OM finishing ad session")
            // The session is finished synchronously here, while the WebView is still alive.
            session.finish()
            // Destroy the WebView only after a delay so the session finish can reach the WebView.
            mainHandler.postDelayed({
                log("destroying webview after OM flush delay")
                webView.destroy()
            }, OM_FLUSH_DELAY_MS)
        } else {
            mainHandler.post {
                log("destroying webview")
                webView.destroy()
            }
        }
    }

    /**
     * Creates a transparent, full-size, non-zooming, scrollbar-free WebView with JavaScript and
     * DOM storage on, then attaches the MRAID client, the inbound bridge and the tap detector.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        return WebView(activity).apply {
            id = WEB_VIEW_ID

            setBackgroundColor(0x00000000) // transparent - 0% opacity

            settings.run {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                javaScriptEnabled = true

                useWideViewPort = false
                loadWithOverviewMode = true

                // Enables DOM storage for use by the ad content.
                domStorageEnabled = true

                // On Android this setting does not block asset URLs, so the asset base URL used in
                // render still works.
                allowFileAccess = false

                // Disables zooming.
                setSupportZoom(false)
            }

            // Hide scrollbars
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )

            // async is true only for a non-expanded background preload. On load, preload mode
            // reports Loaded and otherwise Shown, then an OM session starts if required. On error
            // the matching LoadFailed or ShowFailed event is sent before onRenderError.
            val client = MraidWebViewClient(
                scope = scope,
                displayMetrics = displayMetrics,
                async = !isExpanded && rendererSettings.preloadInBackground,
                isExpanded = isExpanded,
                placement = placement,
                onAdLoaded = {
                    if (rendererSettings.preloadInBackground) {
                        receiver.send(MraidEvent.Loaded)
                    } else {
                        receiver.send(MraidEvent.Shown)
                    }

                    if (rendererSettings.omSettings.omRequired) {
                        configureAndStartAdSession(rendererSettings.omSettings)
                    } else {
                        log("OM disabled for $placement ad")
                    }
                },
                onLoadError = { error ->
                    if (rendererSettings.preloadInBackground) {
                        receiver.send(MraidEvent.LoadFailed(error))
                    } else {
                        receiver.send(MraidEvent.ShowFailed(error))
                    }
                    onRenderError?.invoke()
                },
            )
            webViewClient = client

            // Exposed to page script as AndroidMraidInterface. Close only invokes the owner
            // callback; Open reports Clicked before handing the parsed URL to UriActionHandler;
            // RewardGranted and Unload both send an event and invoke a callback; other commands
            // are only logged.
            addJavascriptInterface(
                MraidInboundInterface { command ->
                    log("inboundCommand: $command")
                    when (command) {
                        is MraidInboundCommand.Close -> onCloseRequest?.invoke()
                        is MraidInboundCommand.Expand -> receiver.send(MraidEvent.Expand)
                        is MraidInboundCommand.CustomClose -> receiver.send(MraidEvent.UseCustomClose)
                        is MraidInboundCommand.Open -> {
                            receiver.send(MraidEvent.Clicked)
                            UriActionHandler.handleUrl(
                                context = activity,
                                url = android.net.Uri.parse(command.url),
                                useInlineInstall = rendererSettings.useInlineInstall,
                            )
                        }
                        is MraidInboundCommand.RewardGranted -> {
                            receiver.send(MraidEvent.OnRewardReceived)
                            onRewardReceived?.invoke()
                        }
                        is MraidInboundCommand.Unload -> {
                            receiver.send(MraidEvent.Closed)
                            onClose?.invoke()
                        }
                        else -> log(command.toString())
                    }
                },
                "AndroidMraidInterface",
            )

            // Add touch listener to detect creative clicks
            setOnTouchListener { view, event ->
                when (event.action) {
                    // Both press and release mark a creative tap on the client and take focus if
                    // missing.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                        if (!view.hasFocus()) {
                            view.requestFocus()
                        }
                        // Mark that a creative click is occurring
                        client.creativeTap.set(true)
                    }
                }
                // Returning false leaves the event unconsumed so the page still receives the
                // touch.
                false
            }
        }
    }

    /**
     * Activates OM with the application context if needed, then creates an HTML display session
     * where the creative's JavaScript owns impression and media events. Registers the WebView as
     * the ad view, adds host controls as friendly obstructions so they do not count against
     * viewability, and starts the session.
     */
    private fun configureAndStartAdSession(omSettings: OMSettings) {
        log("configure and start OM Session")

        if (!com.iab.omid.library.aurion11.Omid.isActive()) {
            log("OM was not active, activating now...")
            com.iab.omid.library.aurion11.Omid.activate(webView.context.applicationContext)
        }
        log("OM is active: ${com.iab.omid.library.aurion11.Omid.isActive()} ")


        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.BEGIN_TO_RENDER, // AdFormat is: ADFORMAT_HTML_DISPLAY
            Owner.JAVASCRIPT,
            Owner.JAVASCRIPT,
            false,
        )

        // 2) Create an ad session
        val elvelin = Partner.createPartner(omSettings.omPartnerName, omSettings.sdkVersionName)
        log("OM partner: ${elvelin.name}, version: ${elvelin.version}")
        // No content URL or custom reference data is supplied.
        val context: AdSessionContext = AdSessionContext.createHtmlAdSessionContext(elvelin, webView, null, null)
        val adSession: AdSession = AdSession.createAdSession(adSessionConfiguration, context)
        log("OM created ad session")

        // 3) Register our webview as the adview to be tracked
        adSession.registerAdView(webView)
        log("OM registered webview $webView")

        // 4) Track the main controls layout as a friendly obstruction
        val controlsLayoutId = R.id.navidad_main_controls_layout
        // Looked up in the hosting activity; views that are absent are simply not registered.
        val controlsLayout = activity.findViewById<LinearLayout>(controlsLayoutId)
        if (controlsLayout != null) {
            adSession.addFriendlyObstruction(
                controlsLayout,
                FriendlyObstructionPurpose.CLOSE_AD,
                "This is the close ad button",
            )
        }

        // 5) Track the close button as a friendly obstruction to avoid lower viewable coverage
        activity.findViewById<View>(R.id.navidad_close_button)?.also { closeView ->
            adSession.addFriendlyObstruction(
                closeView,
                FriendlyObstructionPurpose.CLOSE_AD,
                "This is the close ad button",
            )
            log("OM registering friendly obstruction for CLOSE button")
        }

        activity.findViewById<View>(R.id.navidad_sound_button)?.also { soundView ->
            adSession.addFriendlyObstruction(soundView, FriendlyObstructionPurpose.OTHER, "This is the mute sound button")
            log("OM registering friendly obstruction for SOUND button")
        }

        // 6) Start the session
        this.adSession = adSession
        // Start failures are logged and not rethrown, so page loading continues without
        // measurement.
        try {
            adSession.start()
            log("OM started ad session")
        } catch (ex: IllegalArgumentException) {
            log("OM AdSession error: $ex")
        } catch (ex: IllegalStateException) {
            log("OM AdSession error: $ex")
        }
    }

    private fun log(msg: String) {
        // Every message is prefixed with the same tag so this class's lines can be filtered.
        RLog.d(RLog.Tag.MRAID, "[MraidWebView] $msg")
    }

    companion object {
        /**
         * Assigned as the WebView's view id in createWebView.
         */
        internal const val WEB_VIEW_ID: Int = 9999
        /**
         * System broadcast for stream volume changes, used both for the receiver filter in render
         * and the action check in volumeObserver.
         */
        const val VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        /**
         * Gap between finishing the OM session and destroying the WebView in cleanup.
         */
        private const val OM_FLUSH_DELAY_MS = 1000L
    }
}
