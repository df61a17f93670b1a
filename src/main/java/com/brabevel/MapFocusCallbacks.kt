/*
 * Holds small callables used while focusing the camera: a zoom calculator for site and building
 * bounds, wrappers that log and forward a focus result, one that selects the focused site, a task
 * that passes a site to the search, and the end of a camera animation. Each wrapper runs its own
 * step first and then calls its completion, which may be null.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.PTRCameraUpdateRequest
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.BoundingBox
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.lang.ref.WeakReference

// The completions that MapFocusController and CameraManager hand on, and their helpers.

/** The zoom at which a site or a building fills the map. */
class GeometryCalculator(mapFragment: PTRMapFragment) {
    private val mapFragmentRef = WeakReference(mapFragment)

    /**
     * A site without a bounding box gets the default minimum zoom.
     */
    fun siteExtent(site: Site): Double = site.boundingBox?.let(::extent) ?: PTRMapFragment.defaultMinimumZoomLevel

    fun buildingExtent(building: Building): Double = extent(building.boundingBox)

    /**
     * Returns the default minimum zoom when the map is gone or no camera position can be computed.
     */
    private fun extent(box: BoundingBox): Double {
        val map = mapFragmentRef.get()?.mapBoxMap?.get() ?: return PTRMapFragment.defaultMinimumZoomLevel
        val bounds = LatLngBounds.from(box.northLatitude, box.eastLongitude, box.southLatitude, box.westLongitude)
        // The arguments after the bounds are bearing 0, tilt 0 and padding 0, so the zoom is for a
        // north-up, flat view in which the box touches the edges.
        return CameraManager.computeCameraPosition(map, CameraUpdateFactory.newLatLngBounds(bounds, 0.0, 0.0, 0))?.zoom
            ?: PTRMapFragment.defaultMinimumZoomLevel
    }
}

/** Hands a camera focus result on, noting which way the camera went. */
internal open class FocusResultCallback(private val name: String, private val onComplete: ((Any?) -> Unit)?) : (String?) -> Unit {
    override fun invoke(error: String?) {
        // A null error is logged as ok. The error, or null, is then handed to onComplete if there
        // is one.
        Plog.v("$name finished: ${error ?: "ok"}")
        onComplete?.invoke(error)
    }
}

/**
 * These four kinds differ only in the name they log.
 */
internal class FocusLocationCallback(onComplete: ((Any?) -> Unit)?) : FocusResultCallback("Focus on location", onComplete)
internal class FocusPoiFallbackCallback(onComplete: ((Any?) -> Unit)?) : FocusResultCallback("Focus on location, POI without point", onComplete)
internal class FocusOrientationCallback(onComplete: ((Any?) -> Unit)?) : FocusResultCallback("Focus on location toward the farthest POI", onComplete)
internal class FocusFallbackCallback(onComplete: ((Any?) -> Unit)?) : FocusResultCallback("Focus on location only", onComplete)

/** A newly shown site is focused: it becomes the selected site. */
internal class SiteFocusCallback(
    private val controller: MapFocusController,
    private val site: Site?,
    private val onFocusingCompleted: ((Any?) -> Unit)?
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // The site is selected before the completion runs, so the completion sees it selected. A
        // null site is passed on as it is.
        controller.selectSite(site)
        onFocusingCompleted?.invoke(result)
    }
}

/** The selected site was shown again: its selection stays, the same work as [SiteFocusCallback]. */
internal typealias SiteFocusResetCallback = SiteFocusCallback

/** The widget's search follows the selected site. */
internal class SiteChangedTask(private val fragment: PTRMapWidgetFragment, private val site: Site) : () -> Unit {
    override fun invoke() {
        // Runs on the UI thread. If the widget has no search fragment, the site is not passed on.
        fragment.executor.runOnUiThread {
            fragment.searchFragment?.let { search -> search.fragmentReadyTaskHandler.handle { search.setSite(site) } }
        }
    }
}

/** Ends a camera request: its completion gets null when done, a message when cancelled. */
internal class CameraUpdateCallback(private val request: PTRCameraUpdateRequest) : MapboxMap.CancelableCallback {
    init {
        // The flag is set when the callback is built, before the animation runs.
        CameraManager.updateInProgress.set(true)
    }

    override fun onFinish() {
        // The flag is cleared before the completion runs, so a new update that the completion
        // starts is not marked finished by this one.
        CameraManager.updateInProgress.set(false)
        request.onComplete(null)
    }

    override fun onCancel() {
        CameraManager.updateInProgress.set(false)
        request.onComplete("Camera update was cancelled")
    }
}
