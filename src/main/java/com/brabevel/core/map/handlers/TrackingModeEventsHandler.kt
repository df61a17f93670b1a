/*
 * Turns map events such as scrolls, rotations, level changes, POI highlights, path-finding start,
 * stop and cancel, location found or lost, and button clicks into tracking-mode changes on the map
 * fragment's TrackingModeWorker, which it reaches through a weak reference to the widget fragment.
 * Reads and writes of currentTrackingMode both go through that worker, so while the fragment or
 * worker is gone, reads give NOT_AVAILABLE and writes do nothing. The path-tracking modes also
 * drive a PathTrackingModeFocusHandler, which path finding starts and which user gestures or path
 * end reset or cancel. A button click moves the worker to its next mode, then on the UI thread
 * refreshes the tracking-mode button and may fade in a toast naming the new mode, whose timer
 * starts only after the fade-in ends.
 */
package com.brabevel.core.map.handlers

import android.animation.Animator
import android.content.res.Resources
import android.view.View
import androidx.lifecycle.Lifecycle
import com.brabevel.TrackingModeWorker
import com.brabevel.core.R
import com.brabevel.core.map.helpers.PTRAnimationTimer
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

class TrackingModeEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : TrackingModeEventsListener {
    /**
     * Held weakly so this handler does not keep the fragment alive; every use calls get() and
     * handles null.
     */
    private val mapWidgetFragmentRef = WeakReference(mapWidgetFragment)

    /**
     * Replaced and cancelled each time a toast starts, so only the latest toast's timer can run.
     */
    private var toastTimer: PTRAnimationTimer? = null
    internal var pathTrackingModeFocusHandler: PathTrackingModeFocusHandler = PathTrackingModeFocusHandler(WeakReference(mapWidgetFragment))
    /**
     * When false, checkToastForNewMode never posts a toast, whatever the mode change.
     */
    var shouldShowTrackingModeToast = true

    private val trackingModeWorker: TrackingModeWorker?
        get() = mapWidgetFragmentRef.get()?.mapFragment?.trackingModeWorker

    /**
     * The setter forwards to the worker; with no worker the value is dropped, so a later read
     * returns NOT_AVAILABLE rather than what was assigned.
     */
    var currentTrackingMode: MapTrackingMode
        get() = trackingModeWorker?.currentMode() ?: MapTrackingMode.NOT_AVAILABLE
        set(value) {
            trackingModeWorker?.setMode(value)
        }

    val isTracking: Boolean
        get() = trackingModeWorker?.isTracking() ?: false

    override fun handlePoiHighlighted() {
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Shows the toast when no path session exists, or when the new state is one of the two
     * path-tracking modes; e.g. switching to LOCATION_TRACKING during a path session shows
     * nothing. It also needs the button enabled in the widget config (a missing config counts as
     * disabled). The animation is posted to the root view's queue, and nothing is posted when the
     * binding is null.
     */
    internal fun checkToastForNewMode(mapWidgetFragment: PTRMapWidgetFragment, newState: MapTrackingMode) {
        try {
            val isNavigating = mapWidgetFragment.mapFragment?.currentPathSession != null
            val shouldShowButton =
                    mapWidgetFragment.mapFragment?.mapWidget?.get()?.widgetConfig?.isMapTrackingModeButtonEnabled ?: false

            if (
                    !isNavigating
                    || (newState == MapTrackingMode.PATH_TRACKING
                            || newState == MapTrackingMode.OUTDOOR_PATH_TRACKING)
            ) {
                if (shouldShowButton && shouldShowTrackingModeToast) {
                    mapWidgetFragment.mapWidgetBinding?.root?.post { showToastWithAnimation(mapWidgetFragment, newState) }
                }
            }
        } catch (e: Resources.NotFoundException) {
            Plog.e("Unable to get tracking mode name: ${e.message}")
        }
    }

    /**
     * Cancels any running fade and the old timer first, so fast mode changes restart the toast
     * instead of overlapping. The new timer is only created here; ToastAnimationListener starts it
     * when the 400 ms fade-in ends.
     */
    private fun showToastWithAnimation(mapWidgetFragment: PTRMapWidgetFragment, newState: MapTrackingMode) {
        val mapWidgetFragmentBinding = mapWidgetFragment.mapWidgetBinding ?: return

        with(mapWidgetFragmentBinding.customToastContainer) {
            animate().cancel()
            toastTimer?.cancel()
            toastTimer = PTRAnimationTimer(this, 1000, 1000)
            mapWidgetFragmentBinding.trackingModeToastText.text =
                    mapWidgetFragment.resources.getString(newState.visibleNameResourceId)

            // Alpha is reset before showing, so the fade always starts from transparent even if
            // the previous toast was mid-fade.
            alpha = 0f
            visibility = View.VISIBLE

            animate().apply {
                alpha(1f)
                duration = 400
                setListener(ToastAnimationListener(this@TrackingModeEventsHandler))
                start()
            }
        }
    }

    /**
     * Below RESUMED the dialog is dropped, not queued for later.
     */
    private fun showDialogIfResumed(mapFragment: PTRMapFragment, ptrDialog: PTRDialog) {
        if (mapFragment.activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            ptrDialog.show()
        }
    }

    /**
     * The focus handler is reset only when the worker reports path tracking, but the mode always
     * drops to NO_TRACKING.
     */
    override fun handleMapRotation() {
        trackingModeWorker?.takeIf { it.isPathTracking() }?.let {
            pathTrackingModeFocusHandler.reset()
        }
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Unlike rotation and scroll, this resets the focus handler in every case; the check just
     * skips a redundant setMode.
     */
    override fun handleLevelChange() {
        if (currentTrackingMode != MapTrackingMode.NO_TRACKING) {
            currentTrackingMode = MapTrackingMode.NO_TRACKING
        }
        pathTrackingModeFocusHandler.reset()
    }

    override fun handleMapScroll() {
        trackingModeWorker?.takeIf { it.isPathTracking() }?.let {
            pathTrackingModeFocusHandler.reset()
        }
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * A fully valid location gives PATH_TRACKING, else a geo-valid one gives
     * OUTDOOR_PATH_TRACKING, else the mode is left as is; the focus handler starts in all three
     * cases.
     */
    override fun handlePathFindingStarted() {
        if (
                mapWidgetFragmentRef.get()?.mapFragment?.locationWorker?.currentLocation?.isValid() == true
        ) {
            currentTrackingMode = MapTrackingMode.PATH_TRACKING
        } else if (
                mapWidgetFragmentRef.get()?.mapFragment?.locationWorker?.currentLocation?.isGeoValid() == true
        ) {
            currentTrackingMode = MapTrackingMode.OUTDOOR_PATH_TRACKING
        }

        pathTrackingModeFocusHandler.start()
    }

    /**
     * With a location, only the two location modes are offered and the mode rests at NO_TRACKING;
     * without one, only NOT_AVAILABLE is offered and set.
     */
    override fun handlePathFindingCancelled() {
        pathTrackingModeFocusHandler.cancel()

        mapWidgetFragmentRef.get()?.mapFragment?.let {
            trackingModeWorker?.let { trackingModeWorker ->
                if (it.locationWorker?.currentLocation != null) {
                    trackingModeWorker.setAvailableModes(
                            listOf(
                                    MapTrackingMode.LOCATION_TRACKING,
                                    MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION
                            )
                    )
                    trackingModeWorker.setMode(
                            MapTrackingMode.NO_TRACKING
                    )
                } else {
                    trackingModeWorker.setAvailableModes(
                            listOf(MapTrackingMode.NOT_AVAILABLE)
                    )
                    trackingModeWorker.setMode(MapTrackingMode.NOT_AVAILABLE)
                }
            }
        }
    }

    /**
     * During a path session, a detected location reruns the path-start logic and isValidLocation
     * is ignored; otherwise the worker decides.
     */
    override fun handleUserLocationDetected(isValidLocation: Boolean) {
        mapWidgetFragmentRef.get()?.mapFragment?.currentPathSession?.let {
            handlePathFindingStarted()
        } ?: run {
            trackingModeWorker?.onLocationDetected(isValidLocation)
        }
    }

    override fun handleUserLocationLost() {
        trackingModeWorker?.onLocationLost()
    }

    /**
     * Unlike cancel, this leaves the choice to the worker, passing the current location's
     * geo-validity or reporting it lost.
     */
    override fun handlePathFindingStopped() {
        pathTrackingModeFocusHandler.cancel()
        val mapFragment = mapWidgetFragmentRef.get()?.mapFragment ?: return
        mapFragment.locationWorker?.currentLocation?.let {
            trackingModeWorker?.onLocationDetected(it.isGeoValid)
        } ?: run {
            trackingModeWorker?.onLocationLost()
        }
    }

    override fun onClick() {
        // Called before the fragment checks, so the worker sees the click even when the fragment
        // is gone.
        trackingModeWorker?.onButtonClicked()

        val mapWidgetFragment = mapWidgetFragmentRef.get() ?: return
        val mapFragment = mapWidgetFragment.mapFragment ?: return

        mapWidgetFragment.userInteractionOccurred = true

        // With no location, the mode is left alone and a dialog is shown on the UI thread,
        // provided the activity is resumed.
        if (mapFragment.locationWorker?.currentLocation == null) {
            //show a dialog mentioning the position is not available
            mapFragment.run {
                val dialog = PTRDialog(
                        requireContext(),
                        PTRDialog.PtrDialogModel(
                                R.drawable.ic_position_not_available,
                                getString(R.string.position_not_ready),
                                null,
                                PTRDialog.PtrDialogButtonModel(getString(R.string.ok))
                        )
                )

                mapFragment.executor.runOnUiThread { showDialogIfResumed(this, dialog) }
            }
        } else {
            // The old mode is captured before advancing so the button refresh can compare old and
            // new; if nextMode() returns null, nothing changes and no refresh is scheduled.
            val currentMode = currentTrackingMode
            trackingModeWorker?.let { trackingModeWorker ->
                currentTrackingMode = trackingModeWorker.nextMode() ?: return@let

                mapWidgetFragment.executor.runOnUiThread { refreshTrackingModeButton(mapWidgetFragment, currentMode) }
            }
        }
    }

    /**
     * currentTrackingMode is read when this runs on the UI thread, so the new state is whatever
     * the worker holds at that moment.
     */
    private fun refreshTrackingModeButton(
            mapWidgetFragment: PTRMapWidgetFragment,
            oldTrackingMode: MapTrackingMode
    ) {
        val button = mapWidgetFragment.mapTrackingModeButton

        button?.let {
            onMapTrackingModeButtonStateChanged(it, oldTrackingMode, currentTrackingMode)
        }
    }

    override fun onMapTrackingModeButtonStateChanged(
            button: PTRMapTrackingModeButton,
            previousState: MapTrackingMode,
            newState: MapTrackingMode
    ) {
        super.onMapTrackingModeButtonStateChanged(button, previousState, newState)

        // The toast is only considered for a real change of state.
        if (previousState != newState) {
            mapWidgetFragmentRef.get()?.let { checkToastForNewMode(it, newState) }
        }

        // The flag is true only when a destination exists and the state is not path tracking; e.g.
        // a destination with LOCATION_TRACKING gives true, and PATH_TRACKING gives false.
        button.updateUi(
                mapWidgetFragmentRef.get()?.mapFragment?.pathWorker?.destination != null
                        && newState != MapTrackingMode.PATH_TRACKING
                        && newState != MapTrackingMode.OUTDOOR_PATH_TRACKING
        )

        button.state = newState
    }


    /**
     * Only the end callback acts: it starts the toast timer once the fade-in has finished.
     */
    private class ToastAnimationListener(private val eventsHandler: TrackingModeEventsHandler) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            eventsHandler.toastTimer?.start()
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }
}
