/*
 * Tracks which parts of one activity's display are covered by cutouts and publishes them as two
 * state flows: the safe-area size and the list of obstruction areas together with that size. A
 * retrieval is triggered when the view is attached to the window, when window insets arrive with
 * new cutout insets or a new orientation, and when device info changes after the first retrieval.
 * Each trigger launches a coroutine that waits on a mutex, asks the provider for the areas and
 * publishes only on the first pass or when the list differs. startInit must run before the content
 * is set, because requestWindowFeature fails after that, and finishInit hooks the root view's
 * insets. When the native cutout API is not supported, display changes are collected for as long
 * as obstructions exist.
 */
package com.elvelin.felis.ui.obstructions

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.config.domain.DeviceInfo
import com.elvelin.felis.core.di.annotation.DefaultCoroutineDispatcher
import com.elvelin.felis.core.di.annotation.DefaultCoroutineScope
import com.elvelin.felis.core.util.doOnDestroyed
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize
import com.elvelin.felis.ui.obstructions.provider.AndroidApiObstructionsProvider
import com.elvelin.felis.ui.obstructions.util.CutoutInsets
import com.elvelin.felis.ui.obstructions.util.displayListenerAsFlow
import com.elvelin.felis.ui.obstructions.util.getCutoutInsets
import com.elvelin.felis.ui.obstructions.util.getSafeArea
import com.elvelin.felis.ui.obstructions.util.isNativeObstructionsApiSupported
import com.elvelin.felis.ui.orientation.Orientation
import com.elvelin.felis.ui.orientation.OrientationUtil
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DisplayObstructionsImpl @Inject constructor(
    private val activity: Activity,
    @DefaultCoroutineScope private val activityScope: CoroutineScope,
    @DefaultCoroutineDispatcher private val defaultDispatcher: CoroutineDispatcher,
    private val androidApiObstructionsProvider: AndroidApiObstructionsProvider,
    private val obstructionsProvider: ObstructionProvider,
) : DisplayObstructions,
    View.OnApplyWindowInsetsListener,
    Observer<DeviceInfo?> {
    /**
     * Job collecting display changes; it is non-null only while that collection is registered, and
     * it is cancelled when the list becomes empty or, for activities without a lifecycle, on
     * destroy.
     */
    private var displayListener: Job? = null

    /**
     * Null when the activity is not a LifecycleOwner; insets are then treated as always started,
     * and collection runs without repeatOnLifecycle.
     */
    private val lifecycle: Lifecycle? = (activity as? LifecycleOwner)?.lifecycle

    /**
     * Set by the first retrieval; it forces that pass to publish and keeps onChanged from reacting
     * before any retrieval has run.
     */
    private val displayObstructionsRetrieved: AtomicBoolean = AtomicBoolean(false)
    /**
     * Serializes retrievals launched from insets, config and display callbacks so the
     * compare-and-publish steps never interleave.
     */
    private val retrieveMutex: Mutex = Mutex()

    private val _safeArea: MutableStateFlow<DisplayObstructions.SafeArea>
    override val safeArea: StateFlow<DisplayObstructions.SafeArea>

    private val _detailedObstructions: MutableStateFlow<DisplayObstructions.DetailedObstructions>
    override val detailedObstructions: StateFlow<DisplayObstructions.DetailedObstructions>

    /**
     * Last orientation and insets pair that triggered a retrieval; repeated dispatches with the
     * same pair are ignored.
     */
    private var lastCutoutInsetsOrientation: Orientation? = null
    private var lastCutoutInsetsUpdate: CutoutInsets? = null

    /**
     * Last config value seen after the first retrieval; it starts null, so a null config then
     * causes no refresh.
     */
    private var lastConfigUpdate: com.elvelin.felis.core.config.domain.DisplayObstructions? = null

    init {
        // All sizes stay zero until the first retrieval publishes real values.
        _safeArea = MutableStateFlow(
            DisplayObstructions.SafeArea(
                displayWidth = 0,
                displayHeight = 0,
                safeAreaWidth = 0,
                safeAreaHeight = 0
            )
        )
        safeArea = _safeArea.asStateFlow()

        _detailedObstructions = MutableStateFlow(
            DisplayObstructions.DetailedObstructions(
                safeArea = _safeArea.value,
                obstructionAreas = emptyList()
            )
        )
        detailedObstructions = _detailedObstructions.asStateFlow()

        if (lifecycle == null) {
            // If the activity is not an android lifecycle owner, listen for destroy event
            activity.doOnDestroyed {
                displayListener?.cancel()
                displayListener = null
            }
        }
    }

    override fun startInit() {
        // Below the supported level the window keeps its default cutout mode.
        if (!isNativeObstructionsApiSupported()) {
            logger().debug(LOG_MARKER, "Skip enabling window cutout mode (API level is lower than P)")
            return
        }

        logger().debug(LOG_MARKER, "Enable window cutout mode")
        // Must come before the activity's content is set, or Android throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = activity.window
        val attributes = window.attributes
        // SHORT_EDGES lets content draw into the cutout along the short edges, which is why the
        // obstructions matter to layout.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = attributes
    }

    override fun finishInit(rootView: View) {
        // The listener returns the insets unchanged, so the view's own inset handling still sees
        // them.
        rootView.setOnApplyWindowInsetsListener(this)
    }

    override fun onAttachedToWindow() {
        logger().debug(LOG_MARKER, "Attached to window")
        retrieveDisplayObstructions()
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        androidApiObstructionsProvider.setWindowInsets(insets)

        val cutoutInsets = getCutoutInsets(insets)
        val orientation = OrientationUtil.getScreenOrientation(activity)
        // Dispatches before STARTED do not record the pair, so the first dispatch after STARTED
        // still triggers a retrieval.
        val isCreated = lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true

        // For example, rotating from portrait to landscape with identical cutout insets still
        // triggers, because the orientation differs.
        if (isCreated &&
            (lastCutoutInsetsUpdate != cutoutInsets || lastCutoutInsetsOrientation != orientation)
        ) {
            lastCutoutInsetsUpdate = cutoutInsets
            lastCutoutInsetsOrientation = orientation

            logger().debug(LOG_MARKER, "Apply window insets (orientation: '$orientation', insets: '$cutoutInsets')")
            retrieveDisplayObstructions()
        }

        return insets
    }

    override fun onChanged(value: DeviceInfo?) {
        if (displayObstructionsRetrieved.get() && value?.displayObstructions != lastConfigUpdate) {
            lastConfigUpdate = value?.displayObstructions

            logger().debug(LOG_MARKER, "Refresh display obstructions because config has changed")
            retrieveDisplayObstructions()
        }
    }

    private fun retrieveDisplayObstructions() {
        activityScope.launch(defaultDispatcher) {
            retrieveMutex.withLock {
                // getAndSet returns the previous value, so this is true only for the very first
                // run.
                val isFirstRetrieval = !displayObstructionsRetrieved.getAndSet(true)
                val orientation = OrientationUtil.getScreenOrientation(activity)
                // Despite its name, this holds the obstruction list; a null result is treated as
                // no obstructions.
                val safeArea = obstructionsProvider.getObstructionAreas(activity, orientation) ?: emptyList()

                // The safe-area size is recomputed and published on the first retrieval and
                // whenever the obstruction list itself changes.
                if (isFirstRetrieval || _detailedObstructions.value.obstructionAreas != safeArea) {
                    val safeAreaSize = safeArea.getSafeArea(
                        fullDisplaySize = activity.getDisplayCompat().getFullDisplaySize(),
                        orientation = orientation
                    )
                    val obstructions = DisplayObstructions.DetailedObstructions(
                        safeArea = safeAreaSize,
                        obstructionAreas = safeArea
                    )

                    logger().info(LOG_MARKER, "Update obstructions: '$obstructions'")
                    _safeArea.value = safeAreaSize
                    _detailedObstructions.value = obstructions
                }

                // Runs after every retrieval, even one that published nothing, so the listener
                // follows the current list.
                registerDisplayListener()
            }
        }
    }

    private fun registerDisplayListener() {
        // With native support, inset callbacks alone drive updates.
        if (isNativeObstructionsApiSupported()) return

        // With no obstructions left, any running collection is stopped.
        if (_detailedObstructions.value.obstructionAreas.isEmpty()) {
            displayListener?.let {
                it.cancel()
                displayListener = null
            }

            return
        }

        // Only one collection job exists at a time.
        if (displayListener == null) {
            displayListener = activityScope.launch {
                if (lifecycle != null) {
                    // Collection is cancelled below STARTED and restarted on each return to
                    // STARTED.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        collectDisplayChanges()
                    }
                } else {
                    collectDisplayChanges()
                }
            }
        }
    }

    private suspend fun collectDisplayChanges() {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Each display event launches another retrieval; the collection runs until its job is
        // cancelled.
        displayManager.displayListenerAsFlow().collect {
            logger().debug(LOG_MARKER, "Display changed")
            retrieveDisplayObstructions()
        }
    }

}
