/*
 * Routes map fragment callbacks to the map widget fragment and to the map's workers. Load failures
 * become advertised actions. Gestures flag user interaction. Taps dismiss the highlighted poi and
 * collapse the level selector, and a poi tap becomes a poi click. Focused-site detection waits
 * until the map fragment is ready, then picks a building and level to zoom to, unless tracking, a
 * highlighted poi, a path session or a category list should keep the current view. The widget is
 * held weakly: most widget steps are skipped once it has been collected, while detection then
 * treats the missing widget state as not blocking.
 */
package com.brabevel.core.map.handlers

import com.brabevel.MapWidgetBinding
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.geojson.Feature
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.PTRSearchLayoutState
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.util.internal.orElse
import java.lang.ref.WeakReference

open class MapEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : MapEventsListener {

    /**
     * A weak reference, so this handler does not keep the widget fragment alive; get() returns
     * null after collection.
     */
    private val widgetRef = WeakReference(mapWidgetFragment)

    /** Map events listeners */

    override fun mapDidStartLoading(mapFragment: PTRMapFragment) {
        //ignore
    }

    override fun mapDidEndLoading(mapFragment: PTRMapFragment) {
        // ignore
    }

    @Deprecated(
        message = "use [mapDidFailToLoad(mapFragment: PTRMapFragment, ptrError: PTRError)] instead",
        replaceWith = ReplaceWith(
            "mapDidFailToLoad(mapFragment: PTRMapFragment, ptrError: PTRError)",
            "com.brabevel.core.map.models.events_listeners.MapEventsListener"
        )
    )
    override fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception) {
        // ignore
    }

    /**
     * Only this overload forwards the failure; the deprecated Exception overload ignores it.
     */
    override fun mapDidFailToLoad(mapFragment: PTRMapFragment, ptrError: PTRError) {
        val mapWidgetFragment = widgetRef.get() ?: return
        mapWidgetFragment.advertise(FailToLoadAction(ptrError))
    }

    override fun mapDidChangeLevel(mapFragment: PTRMapFragment, level: Level, shouldZoomToLevel: Boolean) {
        // The location worker is told first, then the fragment applies the level;
        // shouldZoomToLevel is not used here.
        mapFragment.locationWorker?.notifyMapLevelChange()
        mapFragment.handleLevelChange(level)
    }

    override fun mapDidChangeRegion(mapFragment: PTRMapFragment, animated: Boolean) = Unit // ignore

    override fun mapDidChangeTrackingMode(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) {
        mapFragment.locationWorker?.notifyMapTrackingModeChange()
    }

    override fun mapDidDetectFocusedSite(mapFragment: PTRMapFragment, site: Site?, buildings: List<Building>) {
        // Deferred until the fragment is ready; the empty completion discards the reason strings.
        mapFragment.fragmentReadyTaskHandler.handle {
            internallyHandleFocusedSiteDetection(mapFragment, site, buildings) { }
        }
    }

    override fun mapDidDetectVisibleSites(mapFragment: PTRMapFragment, sites: List<Site>, buildings: List<Building>) {
        val mapDataWorker = mapFragment.mapDataWorker ?: return
        buildings.forEach { building ->
            val levels = building.levels
            // Seeds a level only for buildings with levels and no stored entry, so an existing
            // entry is never overwritten. Example: levels [L0, L1], no default level and no entry
            // stores L0.
            if (levels.isNotEmpty() && mapDataWorker.buildingLevels[building] == null) {
                mapDataWorker.buildingLevels[building] = building.defaultLevel ?: levels.first()
            }
        }
    }

    /** Map gestures listeners */

    override fun mapDidReceiveFling(mapFragment: PTRMapFragment) {
        // Flings, rotations, scrolls and zooms all set this flag; taps do not.
        widgetRef.get()?.userInteractionOccurred = true
    }

    override fun mapDidReceiveTap(mapFragment: PTRMapFragment, tappedLocation: CalculatedLocation) {
        widgetRef.get()?.apply {
            // Taps on empty map, on a feature and on a marker all clear selections the same way.
            cancelSelections(this)
        }
    }

    override fun mapDidReceiveTapOnFeature(mapFragment: PTRMapFragment, feature: Feature) {
        widgetRef.get()?.apply {
            cancelSelections(this)
        }
    }

    override fun mapDidReceiveTapOnBuilding(mapFragment: PTRMapFragment, building: Building) {
        // do nothing
    }

    override fun mapDidReceiveTapOnMarker(marker: PTRMapViewMarker) {
        widgetRef.get()?.apply {
            cancelSelections(this)
        }
    }

    override fun mapDidReceiveTapOnPoi(mapFragment: PTRMapFragment, poi: Poi) {
        widgetRef.get()?.run {
            // A poi tap collapses the level selector but does not cancel the poi selection, then
            // posts the click to the UI thread.
            collapseLevelSelections(this)

            executor.runOnUiThread {
                handlePoiClickOnMap(this, poi)
            }
        }
    }

    override fun mapDidReceiveTapOnSite(mapFragment: PTRMapFragment, site: Site) {
        // do nothing
    }

    override fun mapDidRotate(mapFragment: PTRMapFragment, rotationalDirection: Double) {
        widgetRef.get()?.userInteractionOccurred = true
    }

    override fun mapDidScrollTo(mapFragment: PTRMapFragment, bounds: PTRMapViewBounds) {
        widgetRef.get()?.userInteractionOccurred = true
    }

    override fun mapDidUpdateStyle(mapFragment: PTRMapFragment) {
        mapFragment.fragmentReadyTaskHandler.handle {
            // After a style change the current path is redrawn; nothing happens when no path is
            // set.
            mapFragment.currentPath?.let {
                mapFragment.pathWorker?.updatePath(it)
            }
        }
    }

    override fun mapDidZoom(mapFragment: PTRMapFragment, zoomValue: Double) {
        widgetRef.get()?.userInteractionOccurred = true
        mapFragment.handleZoomChange(zoomValue)
    }

    /** Advanced handlers */

    private fun cancelSelections(mapWidgetFragment: PTRMapWidgetFragment) {
        // Runs once the map has finished loading: the poi details are dismissed first, then the
        // level selector is collapsed.
        mapWidgetFragment.mapDidEndLoadingTaskHandler.handle {
            cancelPoiSelection(mapWidgetFragment)
            collapseLevelSelections(mapWidgetFragment)
        }
    }

    private fun cancelPoiSelection(mapWidgetFragment: PTRMapWidgetFragment) {
        val mapWidgetBinding = mapWidgetFragment.mapWidgetBinding ?: return
        // Nothing is advertised when the binding is gone or no poi is highlighted.
        val highlightedPoi = mapWidgetFragment.mapFragment?.highlightedPoi ?: return
        mapWidgetFragment.advertise(PoiSelectionCancelAction(mapWidgetBinding, highlightedPoi))
    }

    private fun collapseLevelSelections(mapWidgetFragment: PTRMapWidgetFragment) {
        val mapWidgetBinding = mapWidgetFragment.mapWidgetBinding ?: return
        // The expanded check and the collapse touch views, so both run on the UI thread.
        mapWidgetFragment.executor.runOnUiThread {
            collapseExpandedSelections(mapWidgetBinding)
        }
    }

    private fun collapseExpandedSelections(mapWidgetBinding: MapWidgetBinding) {
        if (mapWidgetBinding.levelSelector.isLevelSelectorViewExpanded) {
            mapWidgetBinding.levelSelector.collapseSelections()
        }
    }

    private fun handlePoiClickOnMap(mapWidgetFragment: PTRMapWidgetFragment, poi: Poi) {
        // The origin is MapClick, so the click is distinguished from taps in lists.
        mapWidgetFragment.onPoiClicked(poi, false, origin = PTRPoiEventOrigin.MapClick)
    }

    /**
     * Focuses a building of the detected site unless the user is being tracked, a poi is highlighted,
     * a path is shown or category pois are listed. The completion receives the reason when nothing is done.
     */
    private fun internallyHandleFocusedSiteDetection(
        mapFragment: PTRMapFragment,
        site: Site?,
        buildings: List<Building>,
        completion: (String?) -> Unit
    ) {
        val isTrackingUser = mapFragment.trackingModeWorker?.isTrackingUser == true
        // While tracking, detection proceeds only for a null site. If the widget is gone, each
        // widget check compares null and passes, so detection is not blocked.
        val shouldHandleDetection = (!isTrackingUser || site == null) &&
                widgetRef.get()?.mapFragment?.highlightedPoi == null &&
                widgetRef.get()?.mapFragment?.currentPathSession == null &&
                widgetRef.get()?.searchFragment?.layoutState != PTRSearchLayoutState.CategoryPois
        if (!shouldHandleDetection) {
            completion("Should not handle detection")
            return
        }
        // With no buildings it zooms to no level and selects the site in that zoom's completion.
        // The reason is still reported even though work was started.
        if (buildings.isEmpty()) {
            mapFragment.mapDataWorker?.let { mapDataWorker ->
                mapDataWorker.zoomToLevel(null, completion = SiteSelectionAction(mapDataWorker, site))
            }
            completion("No building detected")
            return
        }
        // The map data worker's selected building wins; the widget's user selection is the
        // fallback.
        val currentBuilding = mapFragment.mapDataWorker?.selectedBuilding ?: widgetRef.get()?.userSelectedBuilding
        if (currentBuilding == null) {
            selectBuildingFromList(mapFragment, site, buildings)
            completion(null)
            return
        }
        // Matched by equality; a current building that is not among the detected ones causes a
        // fresh pick from the list.
        val building = buildings.find { it == currentBuilding }
        if (building == null) {
            selectBuildingFromList(mapFragment, site, buildings)
            completion(null)
            return
        }
        val outdoorBuilding = Pointr.pointr?.siteManager?.outdoorBuilding
        // Staying on the outdoor building is avoided when another building is detected. Example:
        // current is outdoor, buildings [outdoor, A], no location gives A.
        if (outdoorBuilding != null &&
            building.internalIdentifier == outdoorBuilding.internalIdentifier &&
            buildings.size >= 2
        ) {
            selectBuildingFromList(mapFragment, site, buildings)
        } else {
            focusBuilding(mapFragment, site, building)
        }
        completion(null)
    }

    private fun selectBuildingFromList(mapFragment: PTRMapFragment, site: Site?, list: List<Building>) {
        val loc = mapFragment.locationWorker?.currentLocation
        val outdoorBuilding = Pointr.pointr?.siteManager?.outdoorBuilding

        // Priority is the building of the current location, then the first non-outdoor building,
        // then the first one. first() needs a non-empty list, which the empty check above
        // guarantees.
        val selectedBuilding =
            list.find {
                loc?.building?.internalIdentifier == it.internalIdentifier
            } ?: list.firstOrNull {
                // Skip outdoor building choosing
                outdoorBuilding?.internalIdentifier != it.internalIdentifier
            } ?: list.first()

        focusBuilding(mapFragment, site, selectedBuilding)
    }

    private fun focusBuilding(mapFragment: PTRMapFragment, site: Site?, building: Building) {
        val locationWorker = mapFragment.locationWorker
        val loc = locationWorker?.currentLocation
        val mapDataWorker = mapFragment.mapDataWorker
        // With no stored level for the building, the block passed to orElse uses the location's
        // level when the location is in this building, otherwise the building's default level.
        val selectedLevel = mapDataWorker?.buildingLevels?.get(building).orElse {
            if (loc != null && loc.building?.internalIdentifier == building.internalIdentifier) {
                loc.level
            } else {
                building.defaultLevel
            }
        }
        // Already on that level means nothing to do. This also returns when both levels are null,
        // so showSite is not reached then.
        if (mapFragment.mapDataWorker?.selectedLevel == selectedLevel) {
            return
        }
        // Switches level without zooming or animating. With no level at all, the whole site is
        // shown with a standard animation instead.
        mapDataWorker?.zoomToLevel(selectedLevel, shouldZoomToLevel = false, animationType = PTRMapAnimationType.none)
        if (selectedLevel == null) {
            mapDataWorker?.showSite(site, false, false, PTRMapAnimationType.standard, null)
        }
    }
}
