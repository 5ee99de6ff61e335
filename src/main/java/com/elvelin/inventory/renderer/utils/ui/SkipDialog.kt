/*
 * Builds a themed alert with a skip button and a resume button that call the given callbacks,
 * shows it and returns it while it is showing. Its window is made unfocusable before show() and
 * focusable again afterwards, then edge-to-edge layout is enabled and the system bars are hidden
 * with swipe-to-reveal.
 */
package com.elvelin.inventory.renderer.utils.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.elvelin.inventory.renderer.R

fun showSkipDialog(
    context: Context,
    onSkip: () -> Unit,
    onResume: () -> Unit
): AlertDialog {
    val dialogContext = ContextThemeWrapper(context, R.style.O7RendererTheme_Dialog)
    val builder = AlertDialog.Builder(dialogContext)

    builder.setTitle(context.getString(R.string.o7renderer_dialog_skip_video_title))
    builder.setMessage(context.getString(R.string.o7renderer_dialog_skip_video_body))

    // Back presses and outside taps don't dismiss it, so the user leaves through one of the two
    // buttons, each running its callback.
    builder.setCancelable(false)

    // Skip sits on the negative button and resume on the positive one.
    builder.setNegativeButton(context.getString(R.string.o7renderer_dialog_skip_video_skip)) { _, _ ->
        onSkip()
    }

    builder.setPositiveButton(context.getString(R.string.o7renderer_dialog_skip_video_resume)) { _, _ ->
        onResume()
    }

    val dialog = builder.create()

    // Keep the dialog unfocusable while showing so the system bars don't reappear
    dialog.window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )

    dialog.show()

    dialog.window?.let { window ->
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    // Clearing the flag after show() lets the dialog take focus and key input again.
    dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    // The bars are hidden again on the dialog's own window, and a swipe shows them only briefly.
    dialog.window?.let { window ->
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    return dialog
}
