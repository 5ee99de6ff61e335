/*
 * Builds a small bar holding a mute toggle and a countdown, attaches it once to a parent, and
 * shows the time left in whole seconds. The mute state lives here: each tap flips it, relabels the
 * button and passes the new state on. Both views are offered to measurement as friendly
 * obstructions.
 */
package com.elvelin.inventory.renderer.internal.vast.player.controls

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elvelin.inventory.renderer.R
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose

/**
 * The player's own controls: a mute button and the seconds left. [onMuteToggled] gets true when
 * the user mutes.
 */
internal class VideoControls(
    private val context: Context,
    startMuted: Boolean,
    private val onMuteToggled: (Boolean) -> Unit,
) {
    private var muted = startMuted
    /**
     * 8 dp in pixels: at density 2.75 this is 22.
     */
    private val padding = (8 * context.resources.displayMetrics.density).toInt()

    private val muteButton = TextView(context).apply {
        id = R.id.navidad_sound_button
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.o7renderer_control_background)
        setPadding(padding, padding, padding, padding)
        setOnClickListener {
            muted = !muted
            updateMuteText()
            onMuteToggled(muted)
        }
    }

    private val countdown = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.o7renderer_control_background)
        setPadding(padding, padding, padding, padding)
        // Hidden until the first time value arrives from onVideoStarted or onVideoProgressUpdate.
        visibility = View.GONE
    }

    private val bar = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(padding, padding, padding, padding)
        addView(muteButton)
        addView(countdown, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = padding
        })
    }

    init {
        updateMuteText()
    }

    fun getFriendlyObstructions(): Map<View, FriendlyObstructionPurpose> =
        mapOf(muteButton to FriendlyObstructionPurpose.VIDEO_CONTROLS, countdown to FriendlyObstructionPurpose.VIDEO_CONTROLS)

    fun onVideoStarted(remainingSeconds: Int) {
        showRemaining(remainingSeconds)
    }

    fun onVideoProgressUpdate(remainingMillis: Long) {
        // Rounds up to whole seconds: 1001 ms shows 2, 1000 ms shows 1, 0 ms shows 0.
        showRemaining(((remainingMillis + 999) / 1000).toInt())
    }

    fun hideVideoControls() {
        // Hides the whole bar; nothing here shows it again, and later progress updates only change
        // the countdown text.
        bar.visibility = View.GONE
    }

    fun addNavigationControls(parent: ViewGroup) {
        // A bar that already has a parent is left where it is, since a view can have only one
        // parent.
        if (bar.parent != null) return
        parent.addView(bar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START,
        ))
    }

    private fun showRemaining(seconds: Int) {
        countdown.text = seconds.coerceAtLeast(0).toString()
        countdown.visibility = View.VISIBLE
    }

    private fun updateMuteText() {
        // The label names what a tap will do: unmute while muted, mute otherwise.
        muteButton.setText(if (muted) R.string.o7renderer_unmute else R.string.o7renderer_mute)
    }
}
