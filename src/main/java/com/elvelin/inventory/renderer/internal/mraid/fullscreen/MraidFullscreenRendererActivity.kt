/*
 * Shows a full-screen ad by hosting a web view held by a view model that is keyed on the ad
 * session id from the launching intent. onCreate builds the layout, applies insets and
 * orientation, attaches the web view and only then starts the observers. Back presses, the close
 * button, skip-dialog choices and resume or pause go to the view model as events. The view model's
 * flows in turn drive close-button visibility, the skip dialog and finishing the activity.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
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

internal class MraidFullscreenRendererActivity : ComponentActivity() {
    /**
     * The factory reads the session id from the intent, which is null if the activity was started
     * without launch. The factory runs only when the view model is first created.
     */
    private val viewModel by
    viewModels<MraidFullScreenRendererViewModel> {
        val adSessionId = intent.getStringExtra(AD_SESSION_ID)
        viewModelFactory {
            initializer {
                MraidFullScreenRendererViewModel(adSessionId)
            }
        }
    }

    private lateinit var closeButton: AppCompatImageView
    private lateinit var mainControls: LinearLayout
    private var skipDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.navidad_view_layout)

        // Both views must be found before applyInsets, which passes mainControls to the insets
        // helper.
        closeButton = findViewById(R.id.navidad_close_button)
        mainControls = findViewById(R.id.navidad_main_controls_layout)

        applyInsets()
        applyOrientation()
        attachWebView()

        // Back presses go to the view model as an event, so the view model decides whether the
        // activity closes.
        onBackPressedDispatcher.addCallback(onBackPressed = {
            viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnBackPressed)
        })

        observeIsCloseEnabled()
        observeShowSkipDialog()
        observeFinishActivity()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Insets are applied again because the system bars can move when the configuration
        // changes.
        applyInsets()

        viewModel.mraidWebView?.onOrientationChange()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is handed to the view model instead of closing the activity directly
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnBackPressed)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnForeground)
    }

    override fun onPause() {
        super.onPause()
        // A pause that happens while the activity is finishing is not reported as going to the
        // background.
        if (!isFinishing) viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnBackground)
    }

    private fun applyInsets() {
        window?.applySystemBarsInsets(mainControls)

        viewModel.settings.run {
            if (this.isIgnoreSafeArea) {
                // The cutout mode is applied only when the settings ask to ignore the safe area.
                window?.applyCutoutMode()
            }
        }
    }

    private fun applyOrientation() {
        val orientation = viewModel.settings.targetOrientation

        // A null orientation leaves requestedOrientation unchanged. A request that throws is only
        // logged, and the activity keeps its current orientation.
        if (orientation != null) {
            runCatching {
                requestedOrientation = when (orientation) {
                    RenderingOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    RenderingOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }.onFailure {
                RLog.d(RLog.Tag.MRAID, "Orientation request failure", it)
            }
        }
    }

    private fun attachWebView() {
        // Without a web view nothing is attached or rendered, and the layout shows only its own
        // controls.
        val mraidVM = viewModel.mraidWebView ?: return
        val webView = mraidVM.getWebView() as View
        // The web view belongs to the view model, so it is detached from any earlier parent before
        // it is added here.
        webView.removeFromParent()
        // Index 0 places the web view under the layout's other children, so the controls draw
        // above it.
        findViewById<RelativeLayout>(R.id.view_layout).addView(webView, 0)
        mraidVM.render()
        mraidVM.onRenderError = {
            finish()
        }
        mraidVM.onRewardReceived = {
            viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnRewardReceived)
        }
    }

    private fun observeIsCloseEnabled() {
        viewModel.isCloseEnabled.collectWhileStarted { visible ->
            closeButton.isVisible = visible
            if (visible) {
                // Raising the button keeps it above the web view. The listener is set again on
                // each true emission, and a hidden button cannot be clicked.
                closeButton.bringToFront()
                closeButton.setOnClickListener {
                    viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnCloseButtonClicked)
                }
            }
        }
    }

    private fun observeShowSkipDialog() {
        viewModel.showSkipDialog.collectWhileStarted { shouldShow ->
            if (shouldShow) {
                // The isShowing check stops a repeated true value from stacking a second dialog.
                // OnSkipDialogShown is sent only when a new dialog is actually created.
                if (skipDialog?.isShowing != true) {
                    skipDialog = showSkipDialog(
                        context = this,
                        onSkip = { viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnSkipConfirmed) },
                        onResume = { viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnSkipCanceled) },
                    )
                    viewModel.onEvent(MraidFullScreenRendererViewModel.Event.OnSkipDialogShown)
                }
            }
        }
    }

    private fun observeFinishActivity() {
        viewModel.finishActivity.collectWhileStarted { shouldFinish ->
            if (shouldFinish) {
                finish()
            }
        }
    }

    // Collects the flow in the lifecycle scope only while the activity is at least started
    private fun <T> Flow<T>.collectWhileStarted(collector: FlowCollector<T>): Job =
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts from scratch on each
            // start. A flow that replays its current value therefore delivers it again after the
            // activity returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collect(collector)
            }
        }

    companion object {
        private const val AD_SESSION_ID = "ad_session_id"

        /**
         * This is the expected entry point, because it puts the session id in the intent that the
         * view model factory reads.
         */
        fun launch(parent: Activity, adSessionId: String) {
            val intent = Intent(parent, MraidFullscreenRendererActivity::class.java)
            intent.putExtra(AD_SESSION_ID, adSessionId)
            parent.startActivity(intent)
        }
    }
}
