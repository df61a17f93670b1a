/*
 * Links path-finding sessions to a map widget. It listens to the active PathSession and
 * re-advertises each callback as an event through the widget. It also draws the path on the map's
 * line layer and shows or hides an inter-building portal marker. The widget is held weakly, so
 * every widget action quietly does nothing once the fragment is gone. changeSession swaps
 * sessions. updatePath sets the tracking mode and then runs map work on the UI thread, posting
 * through the executor when called from another thread. drawPath writes one line feature into the
 * path source.
 */
package com.brabevel

import android.graphics.Color
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirection
import com.brabevel.core.pathfinding.model.PathDirectionType
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionListener
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.PointrExecutor
import java.lang.ref.WeakReference

internal class PathDisplayController(mapWidget: PTRMapWidgetFragment) : PathSessionListener {

    /**
     * Used to post UI work from background threads in updatePath; cancel() drops any jobs still
     * pending.
     */
    private val executor: PointrExecutor = PointrExecutor(PathDisplayController::class.java.toString())
    /**
     * Held weakly so the controller does not keep the fragment alive. Every use calls get() again
     * and skips the work on null.
     */
    private val mapWidgetReference: WeakReference<PTRMapWidgetFragment> = WeakReference(mapWidget)

    /**
     * The direction whose portal image is currently shown, or null when none is. Its location is
     * compared in updatePortal so the same portal is not redrawn.
     */
    private var currentPortal: PathDirection? = null
    private var enabled: Boolean = true

    var session: PathSession? = null
        private set

    var destination: LocationAware? = null
        private set

    /**
     * The order matters. The old session is aborted and detached before the new one is registered,
     * so stale callbacks stop arriving. Passing null detaches the old session and hides the
     * portal, but keeps the cached destination.
     */
    fun changeSession(newSession: PathSession?) {
        if (!enabled) {
            Plog.v("PathFinding is disabled. Won't take any action")
            return
        }

        if (newSession != null) {
            // The cleared event is advertised only when a replacement session arrives; passing
            // null advertises nothing.
            mapWidgetReference.get()?.advertise(PathClearedEvent)
        }

        val oldSession = session
        if (oldSession != null) {
            oldSession.abort()
            oldSession.removeListener(this)
        }

        newSession?.let {
            mapWidgetReference.get()?.advertise(PathSessionStartedEvent(it))
            it.addListener(this)
            destination = it.destination
        } ?: run {
            // Session is removed, hide previous portal
            currentPortal?.let(::hidePortal)
        }

        session = newSession
    }

    /**
     * Clears only the cached destination; the current session and its listener stay in place.
     */
    fun clearDestination() {
        destination = null
    }

    fun enable() {
        enabled = true
    }

    override fun onPathSessionCalculatedLiveDirection(pathSession: PathSession, liveDirection: LiveDirection) {
        super.onPathSessionCalculatedLiveDirection(pathSession, liveDirection)
        mapWidgetReference.get()?.advertise(LiveDirectionEvent(pathSession, liveDirection))
    }

    override fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) {
        super.onPathSessionCalculatedPath(pathSession, calculatedPath)
        mapWidgetReference.get()?.advertise(PathCalculatedEvent(pathSession, calculatedPath))
    }

    /**
     * The listener is removed on Arrived or Aborted before advertising, so the finished session
     * sends no more callbacks. The session field still points to it until changeSession runs.
     */
    override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {
        // Remove listener if the session completed/aborted
        if (sessionState == PathSessionState.Arrived || sessionState == PathSessionState.Aborted) {
            pathSession.removeListener(this)
        }

        super.onPathSessionUpdatedState(pathSession, sessionState)
        mapWidgetReference.get()?.advertise(SessionStateChangedEvent(pathSession, sessionState))
    }

    /**
     * Takes the first EnterBuilding or ExitBuilding direction on the path. Example: ExitBuilding
     * at A then EnterBuilding at B shows only A. If A's location equals the portal already shown,
     * nothing changes. Otherwise the old portal is hidden before the new one is shown.
     */
    private fun updatePortal(path: Path) {
        val pathPortal = path.directions.firstOrNull {
            it.directionType == PathDirectionType.EnterBuilding || it.directionType == PathDirectionType.ExitBuilding
        }

        if (pathPortal == null) {
            Plog.i("No inter-building portal on the route, no need to add portal image: ${path.directionNodes.joinToString()}")
            hidePortal(currentPortal)
            return
        }

        if (pathPortal.location != currentPortal?.location) {

            hidePortal(currentPortal)

            mapWidgetReference.get()?.mapFragment?.showInterBuildingPortal(pathPortal)
            currentPortal = pathPortal
        }
    }

    private fun scheduleMapUpdate(path: Path?) {
        // getMapAsync defers drawing until the map instance is available.
        mapWidgetReference.get()?.mapFragment?.mapView?.getMapAsync { drawPath(path, this, it) }
    }

    fun cancel() {
        executor.cancelJobs()
    }

    fun updatePath(path: Path?) {
        // An indoor-valid source location selects PATH_TRACKING, otherwise a geo-valid one selects
        // OUTDOOR_PATH_TRACKING. A null path, a null source or neither kind of validity leaves the
        // tracking modes unchanged.
        path?.source?.location?.let {
            if (it.isValid) {
                mapWidgetReference.get()?.mapFragment?.trackingModeWorker?.setTrackingModes(
                        listOf(MapTrackingMode.PATH_TRACKING)
                )
            } else if (it.isGeoValid) {
                mapWidgetReference.get()?.mapFragment?.trackingModeWorker?.setTrackingModes(
                        listOf(MapTrackingMode.OUTDOOR_PATH_TRACKING)
                )
            }
        }

        // Map and portal calls happen on the UI thread. Calls from other threads post
        // onPathChangedOnUi, which repeats the same steps.
        if (PointrExecutor.isUiThread()) {
            scheduleMapUpdate(path)
            path?.let(::updatePortal) ?: run {
                hidePortal(currentPortal)
                Plog.i("No need to check for building portals since path is null")
            }
        } else executor.runOnUiThread { onPathChangedOnUi(this, path) }
    }

    /**
     * currentPortal is reset only when a direction is given; passing null only logs.
     */
    private fun hidePortal(direction: PathDirection?) {
        direction?.let {
            mapWidgetReference.get()?.mapFragment?.hideInterBuildingPortal(it)
            currentPortal = null
        } ?: Plog.v("Will not hide portal as there is no previous inter-building portal")
    }

    companion object {
        /**
         * A missing style or layer returns without touching the layer. Every later failure hides
         * the layer, so an old path is never left showing.
         */
        private fun drawPath(path: Path?, controller: PathDisplayController, mapBoxMap: MapboxMap) {
            val style = mapBoxMap.style ?: return

            val pathLayer = style.getLayer("path_default_ptr") ?: return

            if (path == null) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.NONE))
                return
            }

            val pathSource = style.getSourceAs<GeoJsonSource>("source_path_ptr")

            if (pathSource == null) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.NONE))
                return
            }

            val currentLevel = controller.mapWidgetReference.get()?.mapFragment?.level
                    ?: run {
                        pathLayer.setProperties(PropertyFactory.visibility(Property.NONE))
                        return
                    }

            // Styling comes from the global UI configuration. Width is set before color, so a
            // color string that parseColor rejects still leaves the new width applied.
            val uiConfig = Pointr.getPointr()
                    ?.configurationManager
                    ?.globalConfiguration
                    ?.userInterfaceConfiguration

            if (uiConfig != null) {
                try {
                    pathLayer.setProperties(PropertyFactory.lineWidth(uiConfig.pathWidth))
                    pathLayer.setProperties(PropertyFactory.lineColor(Color.parseColor(uiConfig.pathColor)))
                } catch (e: Exception) {
                    Plog.w("invalid hex provided for path color")
                }
            }

            // Only the first run of consecutive nodes drawable on the current level is drawn
            val nodes = path.nodes.dropWhile {
                // A node counts when it lies on the current level, or when its indoor location is
                // invalid but its site matches the current building's site. Example: node levels
                // 1,1,2,1 viewed on level 1 draw only the first two nodes.
                !it.location.run { level == currentLevel || (!isValid && site == currentLevel.building?.site) }
            }.takeWhile {
                it.location.run { level == currentLevel || (!isValid && site == currentLevel.building?.site) }
            }.map {
                // GeoJSON points take longitude before latitude.
                Point.fromLngLat(it.location.lon, it.location.lat)
            }

            if (nodes.isEmpty()) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.NONE))
                return
            }

            // Tags the feature with the level index and the building and site identifiers.
            val properties = JsonObject()
            properties.addProperty("lvl", currentLevel.index)
            properties.addProperty("bid", currentLevel.building?.internalIdentifier)
            properties.addProperty("sid", currentLevel.building?.site?.internalIdentifier)

            // Replaces the source's whole content with a single line feature.
            pathSource.setGeoJson(
                    FeatureCollection.fromFeature(
                            Feature.fromGeometry(
                                    LineString.fromLngLats(nodes),
                                    properties
                            )
                    )
            )

            // Visibility is written only when it differs, which avoids redundant property updates.
            if (pathLayer.visibility.value != Property.VISIBLE) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            }
        }

        /**
         * Mirrors the UI-thread branch of updatePath for calls posted from other threads.
         */
        private fun onPathChangedOnUi(controller: PathDisplayController, path: Path?) {
            controller.scheduleMapUpdate(path)
            path?.let(controller::updatePortal) ?: run {
                controller.hidePortal(controller.currentPortal)
                Plog.i("No need to check for building portals since path is null")
            }
        }
    }
}
