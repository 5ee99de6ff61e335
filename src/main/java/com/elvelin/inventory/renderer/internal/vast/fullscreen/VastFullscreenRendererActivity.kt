/*
 * Shows a fullscreen ad session inside an activity by moving the session's controller view,
 * supplied by a view model keyed on an intent-extra id, into this layout. Lifecycle changes, back
 * presses, close clicks and skip-dialog choices are forwarded to the view model as events. The
 * view model's close-enabled, skip-dialog and finish flows drive the UI back, each collected only
 * while the activity is started. Views must be bound in onCreate before insets, observers or the
 * controller view are used.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.renderer.utils.ui.applyCutoutMode
import com.elvelin.inventory.renderer.utils.ui.applySystemBarsInsets
import com.elvelin.inventory.renderer.utils.ui.removeFromParent
import com.elvelin.inventory.renderer.utils.ui.showSkipDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class VastFullscreenRendererActivity : ComponentActivity() {

    companion object {
        private const val AD_SESSION_ID = "ad_session_id"

        /**
         * The id stored here is read back by the view model factory below, so callers need no
         * other channel to reach the session.
         */
        fun launch(parent: Activity, adSessionId: String) {
            val intent = Intent(parent, VastFullscreenRendererActivity::class.java)
            intent.putExtra(AD_SESSION_ID, adSessionId)
            parent.startActivity(intent)
        }
    }

    /**
     * The factory runs only when the view model is first created, and the retained view model
     * survives recreation. If the extra is missing, null is passed on unchanged.
     */
    private val viewModel: VastFullScreenRendererViewModel by viewModels {
        val adSessionId = intent.getStringExtra(AD_SESSION_ID)
        viewModelFactory {
            initializer {
                VastFullScreenRendererViewModel(adSessionId)
            }
        }
    }

    private lateinit var closeButton: AppCompatImageView

    private lateinit var mainControls: LinearLayout

    /**
     * Holds the last dialog shown, so a repeated true from the flow does not stack a second dialog
     * over a visible one.
     */
    private var skipDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.navidad_view_layout)
        closeButton = findViewById(R.id.navidad_close_button)
        mainControls = findViewById(R.id.navidad_main_controls_layout)

        // These calls come after findViewById because applyInsets reads mainControls. If
        // attachControllerView finishes the activity, onCreate still goes on to register the
        // callbacks and observers below.
        applyInsets()
        applyOrientation()
        sendCloseButtonToViewModel()
        attachControllerView()

        onBackPressedDispatcher.addCallback {
            viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnBackPressed)
        }

        observeIsCloseEnabled()
        observeShowSkipDialog()
        observeFinishActivity()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyInsets()
    }

    /**
     * Returning true keeps the back key from reaching super.onKeyDown and its default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnBackPressed)
                true  // consume
            }
            else -> super.onKeyDown(keyCode, event)
        }

    override fun onResume() {
        super.onResume()
        viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnForeground)
    }

    override fun onPause() {
        super.onPause()
        // No background event is sent when pausing because the activity is closing, so a finish is
        // not reported as the ad being backgrounded.
        if (!isFinishing) viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnBackground)
    }

    private fun applyInsets() {
        window?.applySystemBarsInsets(mainControls)
        // Cutout mode is applied only when the settings ask to ignore the safe area. It is
        // reapplied together with the insets on every configuration change.
        if (viewModel.settings.isIgnoreSafeArea) {
            window.applyCutoutMode()
        }
    }

    private fun applyOrientation() {
        // A null target orientation leaves the current orientation alone. An exception from
        // setting requestedOrientation is logged and swallowed rather than crashing the activity.
        viewModel.settings.targetOrientation?.runCatching {
            val actualOrientation = when (this) {
                RenderingOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                RenderingOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            requestedOrientation = actualOrientation
        }?.onFailure { t -> RLog.d(RLog.Tag.VAST, "Orientation request failure", t) }
    }

    private fun sendCloseButtonToViewModel() {
        viewModel.onCloseButtonLayout(findViewById(R.id.navidad_close_button))
    }

    private fun attachControllerView() {
        val controllerContent = viewModel.getControllerContent()
        if (controllerContent == null) {
            RLog.d(RLog.Tag.VAST, "No controller content, ad session is gone. Finishing.")
            finish()
            return
        }

        // A view can have only one parent, so the view is detached first, for example from the
        // layout of an earlier instance of this activity. Index 0 places it beneath the other
        // children so the controls draw over it.
        controllerContent.removeFromParent()
        findViewById<RelativeLayout>(R.id.view_layout).addView(controllerContent, 0)
    }

    private fun observeIsCloseEnabled() {
        viewModel.isCloseEnabled.collectWhileStarted {
            closeButton.isVisible = it
            // When close is enabled, the button is raised above the controller view added at index
            // 0 and given its click handler again.
            if (it) {
                with(closeButton) {
                    bringToFront()
                    setOnClickListener {
                        viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnCloseButtonClicked)
                    }
                }
            }
        }
    }

    private fun observeShowSkipDialog() {
        viewModel.showSkipDialog.collectWhileStarted {
            if (it) {
                // A new dialog is shown only if none exists or the previous one is no longer
                // showing, and the view model is then told it was shown.
                if (skipDialog == null || skipDialog?.isShowing == false) {
                    val showSkipDialog = showSkipDialog(
                        this,
                        { viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnSkipConfirmed) },
                        { viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnSkipCanceled) })
                    skipDialog = showSkipDialog
                    viewModel.onEvent(VastFullScreenRendererViewModel.Event.OnSkipDialogShown)
                }
            }
        }
    }

    private fun observeFinishActivity() {
        viewModel.finishActivity.collectWhileStarted {
            if (it) {
                finish()
            }
        }
    }

    // Collects the flow only while the activity is at least started.
    private fun <T> Flow<T>.collectWhileStarted(collector: FlowCollector<T>): Job =
        lifecycleScope.launch {
            // Collection is cancelled whenever the lifecycle drops below STARTED and starts over
            // when it returns, so the current value is received again after each restart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collect(collector)
            }
        }

}
