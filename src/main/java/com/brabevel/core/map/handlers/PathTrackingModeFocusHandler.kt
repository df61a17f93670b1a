/*
 * Keeps at most one refocus queued on the main looper: every entry point first removes the pending
 * runnable, and only reset posts it again, and only between start and cancel. The runnable reads
 * the fragment through the weak reference each time, so a widget that is gone just ends it.
 */
package com.brabevel.core.map.handlers

import android.os.Handler
import android.os.Looper
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapWidgetFragment
import java.lang.ref.WeakReference

/**
 * While a path session runs (start to cancel), brings the camera back to the route some time after
 * the user's last gesture took it away (reset), by turning path tracking on again.
 */
class PathTrackingModeFocusHandler(private val fragmentRef: WeakReference<PTRMapWidgetFragment>) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One fixed instance, so that removeCallbacks finds the runnable that was posted.
     */
    private val refocus = Runnable { refocus() }
    private var active = false

    fun start() {
        active = true
        handler.removeCallbacks(refocus)
    }

    fun reset() {
        handler.removeCallbacks(refocus)
        if (active) handler.postDelayed(refocus, REFOCUS_DELAY_MILLIS)
    }

    fun cancel() {
        active = false
        handler.removeCallbacks(refocus)
    }

    private fun refocus() {
        val mapFragment = fragmentRef.get()?.mapFragment ?: return
        val worker = mapFragment.trackingModeWorker ?: return
        // With no session, or with the route already followed, there is nothing to bring back.
        if (mapFragment.currentPathSession == null || worker.isPathTracking()) return
        // The first path mode in availableModes wins. When neither is offered, the mode stays as
        // it is.
        worker.availableModes.firstOrNull {
            it == MapTrackingMode.PATH_TRACKING || it == MapTrackingMode.OUTDOOR_PATH_TRACKING
        }?.let(worker::setMode)
    }

    companion object {
        /**
         * Ten seconds after the last reset.
         */
        const val REFOCUS_DELAY_MILLIS = 10_000L
    }
}
