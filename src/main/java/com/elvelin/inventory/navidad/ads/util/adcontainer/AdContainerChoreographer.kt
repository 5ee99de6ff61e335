/*
 * Puts an adapter's ad view into the app's host view and takes it out again. The host view and its
 * activity are held weakly, so a closed screen is not kept alive by a container that outlives it.
 * All calls run on the main thread, as they touch views.
 */
package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.logging.logger
import java.lang.ref.WeakReference

/**
 * @param provideAdView hands the show callback to the adapter and returns its ad view.
 */
open class AdContainerChoreographer<T : AdAdapter>(
    private val provideAdView: (T, AdAdapterShowCallback) -> View?,
) {
    private var activityReference: WeakReference<Activity>? = null
    private var hostViewReference: WeakReference<A11ModalHostView>? = null

    /** The view shown last; it is moved to a new host view when the host changes. */
    protected var adView: View? = null
        private set

    /** When true the ad view fills the host view, otherwise it keeps its own size, centred. */
    protected var isAdjustable = false

    protected val hostView: A11ModalHostView?
        get() = hostViewReference?.get()

    fun setHostView(activity: Activity, hostView: A11ModalHostView) {
        activityReference = WeakReference(activity)
        hostViewReference = WeakReference(hostView)
    }

    /** Valid while the host view exists and its activity is neither finishing nor destroyed. */
    fun isAppContainerValid(): Boolean {
        val activity = activityReference?.get() ?: return false
        return hostView != null && !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * Shows the adapter's view in the host view, replacing whatever it showed before. Nothing is
     * shown when the host view is gone or the adapter has no view.
     */
    open fun display(adAdapter: T, appServices: AppServices, adUnit: AdUnits, adAdapterShowCallback: AdAdapterShowCallback) {
        appServices.taskExecutorService.ensureMainThread()
        val host = hostView ?: return logger().debug("$adUnit display() - no host view")
        val view = provideAdView(adAdapter, adAdapterShowCallback)
            ?: return logger().debug("$adUnit display() - ${adAdapter.adProviderId} has no ad view")
        adView = view
        attach(host, view)
    }

    /** Makes the host view hidden; its content stays for a later display. */
    open fun hide(appServices: AppServices, adUnit: AdUnits) {
        appServices.taskExecutorService.ensureMainThread()
        hostView?.visibility = View.GONE
    }

    /** Takes the ad view out of the host view; it stays the view a redisplay shows. */
    open fun clean() {
        (adView?.parent as? ViewGroup)?.removeView(adView)
    }

    protected fun attach(host: A11ModalHostView, view: View) {
        if (view.parent !== host) {
            (view.parent as? ViewGroup)?.removeView(view)
            host.removeAllViews()
            val size = if (isAdjustable) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            host.addView(view, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
        host.visibility = View.VISIBLE
    }
}
