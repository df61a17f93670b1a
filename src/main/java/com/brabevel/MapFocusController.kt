/*
 * Keeps the map widget's selected site, building and level, and moves the camera, level selector
 * and Mapbox layer filters to match them. Public calls such as showLevel, showSite and
 * focusOnBuilding first store the new selection, then queue tasks on the fragment, rebuild layer
 * filters and zoom ranges on the UI thread, and finally ask CameraManager to move, reporting back
 * through a completion that gets null or a message string. The fragment and map view are held
 * weakly, so once they are gone most steps quietly do nothing. showLevel depends on its order: it
 * sets the level, then the building from that level, then the site from that building.
 */
package com.brabevel

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRSearchLayoutState
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.PointrExecutor
import com.brabevel.core.util.Utils
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.max
import kotlin.math.min

/**
 * Listens to DataManager so it can react when the selected site's data starts or finishes loading;
 * geometryCalculator supplies the site and building zoom values used to rearrange layer zoom
 * ranges.
 */
class MapFocusController(fragment: PTRMapWidgetFragment?, private val geometryCalculator: GeometryCalculator) :
    DataManager.Listener {
    /**
     * Written only by selectSite, so the load callbacks below compare against the last site passed
     * there.
     */
    var selectedSite: Site? = null
        private set
    /**
     * Written only by showBuilding; showLevel reads it right after calling showBuilding to find
     * the site.
     */
    var selectedBuilding: Building? = null
        private set
    /**
     * Written by showSite and showLevel; updateBuildingFilter and buildLayerFilter read it to
     * decide which buildings and level the layers show.
     */
    var selectedLevel: Level? = null
        private set
    /**
     * Remembers the last level shown for each building; it is filled in showLevel only when the
     * level actually changes, in insertion order.
     */
    val buildingLevels: LinkedHashMap<Building, Level> = LinkedHashMap()

    private val executor = PointrExecutor(MapFocusController::class.java.toString())
    /**
     * Changes are made on the background executor, while updateBuildingFilter iterates on the
     * caller's thread; the copy-on-write set lets both happen without a
     * ConcurrentModificationException.
     */
    private val listeners: MutableSet<(Any?) -> Unit> = CopyOnWriteArraySet()
    val fragmentRef: WeakReference<PTRMapWidgetFragment?> = WeakReference(fragment)
    /**
     * Taken once at construction, so if the fragment has no map view yet, this stays null and
     * layer filtering is skipped for the controller's life.
     */
    private val mapViewRef: WeakReference<MapView?> = WeakReference(fragment?.mapFragment?.mapView)

    init {
        getMinLayerZoom()
    }

    /**
     * Requires a non-null current location, which every caller ensures by passing canAutoFocus
     * first. It tries to face the camera toward the farthest POI from the user, and falls back to
     * a plain zoom on the user's position when there is no such POI or either point lacks a geo
     * point; each path wraps the completion in its own callback class.
     */
    private fun focusOnCurrentLocation(onFocusingCompleted: ((Any?) -> Unit)?) {
        val poi = Pointr.pointr?.poiManager?.getFarthestPoi(currentLocation()!!)
        if (poi != null) {
            val myGeoPoint = currentLocation()!!.geoPoint
            if(myGeoPoint == null) {
                Plog.v("Focusing to location")
                CameraManager.zoomToDefaultLevel(
                    currentLocation()!!.lat,
                    currentLocation()!!.lon,
                    true,
                    FocusLocationCallback(onFocusingCompleted)
                )
                return
            }
            val poiGeoPoint = poi.location.geoPoint
            if(poiGeoPoint == null) {
                Plog.v("Poi location does not have a valid geopoint. Focusing to location")
                CameraManager.zoomToDefaultLevel(
                    currentLocation()!!.lat,
                    currentLocation()!!.lon,
                    true,
                    FocusPoiFallbackCallback(onFocusingCompleted)
                )
                return
            }
            val bearing = Utils.computeDistanceAndBearing(myGeoPoint, poiGeoPoint).initialBearing
            // The bearing is converted to degrees for the camera, so a bearing of π/2 becomes 90.
            val bearingDegrees = Math.toDegrees(bearing)
            Plog.v("Focusing to location with orientation")
            CameraManager.animateToLocation(currentLocation()!!.lat, currentLocation()!!.lon, bearingDegrees, FocusOrientationCallback(onFocusingCompleted))
        } else {
            Plog.v("Focusing to location only")
            CameraManager.zoomToDefaultLevel(
                currentLocation()!!.lat,
                currentLocation()!!.lon,
                true,
                FocusFallbackCallback(onFocusingCompleted)
            )
        }
    }

    /**
     * Null when the fragment has been collected or has no location worker.
     */
    private fun currentLocation(): CalculatedLocation? {
        return fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation
    }

    /**
     * The add runs on the background executor, so a filter update started right after this call
     * may not see the new listener yet.
     */
    fun addListener(listener: (Any?) -> Unit) {
        executor.runOnBackground { listeners.add(listener) }
    }

    fun removeListener(listener: (Any?) -> Unit) {
        executor.runOnBackground { listeners.remove(listener) }
    }

    /**
     * Drops whatever work is still queued on this controller's executor.
     */
    fun cancelJobs() {
        executor.cancelJobs()
    }

    // Callback from DataManager
    override fun onDataManagerCompleteAllForSite(
        site: Site,
        forced: Boolean,
        completed: Boolean,
        errors: List<*>?
    ) {
        // Check if we are still interested
        val siteToHandle = selectedSite ?: return
        // Loads for any site other than the currently selected one are ignored.
        if (site != siteToHandle) {
            return
        }
        // Incomplete loads send no notifications; only a completed load re-queues SiteChangedTask
        // and advertises MapLoadedNotifier.
        if (!completed) {
            return
        }
        // Notify that the site finished loading
        fragmentRef.get()?.let { fragment ->
            fragment.mapDidEndLoadingTaskHandler.handle(SiteChangedTask(fragment, site))
        }
        // Let listeners know that the map is loaded
        fragmentRef.get()?.advertise(MapLoadedNotifier)
    }

    override fun onDataManagerStartDataManagementForSite(site: Site, notSkipped: Boolean) {
        super.onDataManagerStartDataManagementForSite(site, notSkipped)
        // Only when management really starts for the selected site does the fragment learn whether
        // its content is ready; siteReady is null when no Pointr instance exists.
        if (site == selectedSite && notSkipped) {
            val siteReady = Pointr.pointr?.dataManager?.isSiteContentReady(site)
            fragmentRef.get()?.advertise(MapLoadStateNotifier(siteReady))
        }
    }

    /**
     * Unlike the other focus calls, this passes every building of the site explicitly, so the
     * filter does not depend on the selected level. A null site gives an empty list, which makes
     * the filter fall back to the selected level's site, and focusOnSite then reports "Given site
     * is null".
     */
    fun focusOnSiteWithBuildings(site: Site?, onFocusingCompleted: ((Any?) -> Unit)?) {
        val siteBuildings = site?.buildings?.map { building -> building.internalIdentifier } ?: emptyList()
        updateBuildingFilter(siteBuildings)
        focusOnSite(site, true, true, PTRMapAnimationType.none, onFocusingCompleted)
    }

    /**
     * Selecting the same building again only reports back through onDone. Otherwise onDone is
     * handed to the level selector worker, so it is not called when the fragment or that worker is
     * missing.
     */
    fun showBuilding(building: Building?, onDone: ((Any?) -> Unit)?) {
        if (selectedBuilding == building) {
            onDone?.invoke("Building was already `${building?.title}")
            return
        }
        selectedBuilding = building
        fragmentRef.get()?.let { fragment ->
            fragment.mapDidEndLoadingTaskHandler.handle(SearchBuildingSetter(fragment, building))
        }
        fragmentRef.get()?.mapFragment?.levelSelectorWorker
            ?.requestLevelsUpdate(fragmentRef.get(), selectedLevel, currentLocation(), onDone)
    }

    // Selects the default level of the site's first building and focuses the camera on the site
    fun showSite(
        site: Site?,
        centered: Boolean,
        polite: Boolean,
        animationType: PTRMapAnimationType,
        onFocusingCompleted: ((Any?) -> Unit)?
    ) {
        Plog.v("Showing Site = $site\t\twith animation: ${animationType.name}")

        // The level is reset to the first building's default before filtering, because
        // updateBuildingFilter(emptyList()) derives its building list from selectedLevel; showSite
        // itself does not change selectedSite.
        if (selectedSite != site) {
            selectedLevel = site?.buildings?.firstOrNull()?.defaultLevel
            updateBuildingFilter(emptyList())
            focusOnSite(
                site, centered, polite, animationType,
                SiteFocusCallback(this, site, onFocusingCompleted)
            )
        } else if (site != null) {
            // Same site again: the level and filter are still reset, but a different callback
            // class wraps the completion.
            selectedLevel = site.buildings.firstOrNull()?.defaultLevel
            updateBuildingFilter(emptyList())
            focusOnSite(
                site, centered, polite, animationType,
                SiteFocusResetCallback(this, site, onFocusingCompleted)
            )
        } else {
            // Reached only when both the requested and the selected site are null.
            Plog.v("Will not focus on site")
            onFocusingCompleted?.invoke(null)
        }
    }

    /**
     * Auto focus is checked against the user's building (type 2) with the bounds check on;
     * otherwise the camera goes to the building's bounding box with no animation.
     */
    fun focusOnBuilding(building: Building?, onFocusingCompleted: (Any?) -> Unit) {
        updateBuildingFilter(emptyList())
        if (building != null) {
            if (canAutoFocus(shouldCheckForUserBounds = true, targetEntityType = 2)) {
                focusOnCurrentLocation(onFocusingCompleted)
            } else {
                CameraManager.animateToBoundingBox(
                    building.boundingBox,
                    PTRMapAnimationType.none,
                    -1.0,
                    -1.0,
                    onFocusingCompleted
                )
            }
        } else {
            Plog.w("Cannot focus on null building")
            onFocusingCompleted.invoke("Given building is null")
        }
    }

    // Select a level, updating the selected building, site,
    // level selector, path and map filter
    fun showLevel(
        level: Level?,
        centered: Boolean = true,
        polite: Boolean = false,
        animationType: PTRMapAnimationType = PTRMapAnimationType.standard,
        minZoomAnimated: Double = -1.0,
        maxZoomAnimated: Double = -1.0,
        shouldZoomToLevel: Boolean = true,
        onZoomingCompleted: ((Any?) -> Unit)? = null
    ) {
        Plog.v("Show $level\t\t with animation: ${animationType.name}")

        // A changed level takes the full path: store it, update building and site, notify the UI,
        // redraw the path, refilter, then zoom. With a null level while one was selected, this
        // block clears the building and site, skips the inner part, and then the lower else
        // repeats those calls, which return early, before reporting null.
        if (selectedLevel != level) {
            // Save level
            selectedLevel = level

            // Request building update
            showBuilding(level?.building, null)

            // Request site changes
            selectSite(selectedBuilding?.site)

            if (level != null) {
                level.building?.let { buildingLevels[it] = level }
                // Notify UI
                notifyLevelChanged(level)
                // Show the new Path
                fragmentRef.get()?.mapFragment?.run {
                    // The current path, if any, is passed to the path worker again after the level
                    // changes.
                    val path = currentPath
                    if (path != null) {
                        fragmentRef.get()?.mapFragment?.pathWorker?.updatePath(path)
                    }
                }
                // Update the map filter
                updateBuildingFilter(emptyList())
                // Zoom to the level only when requested
                if (shouldZoomToLevel) {
                    zoomToLevel(
                        level,
                        centered,
                        polite,
                        animationType,
                        minZoomAnimated,
                        maxZoomAnimated,
                        onZoomingCompleted
                    )
                } else {
                    onZoomingCompleted?.invoke(null)
                }
                // Returning here keeps the zoom below from running a second time for a changed
                // level.
                return
            }
        }
        // Same level as before: only the zoom is repeated; filter, level selector and path are
        // left alone.
        if (level != null) {
            // Zoom to the level only when requested
            if (shouldZoomToLevel) {
                zoomToLevel(
                    level,
                    centered,
                    polite,
                    animationType,
                    minZoomAnimated,
                    maxZoomAnimated,
                    onZoomingCompleted
                )
            } else {
                onZoomingCompleted?.invoke(null)
            }
        } else {
            // Request building update
            showBuilding(null, null)
            // Request site changes
            selectSite(null)

            Plog.v("Will not zoom to level")
            onZoomingCompleted?.invoke(null)
        }
    }

    /**
     * A null site clears the selection without broadcasting or loading anything.
     */
    fun selectSite(site: Site?) {
        // Nothing to do when the site is already selected
        if (selectedSite == site) {
            return
        }
        // Save site
        selectedSite = site
        // Set the zoom levels for the site once the map fragment is ready
        if (fragmentRef.get()?.mapFragment?.fragmentReadyTaskHandler != null) {
            fitZoomForSite(selectedSite)
        }
        // Send out the broadcast
        if (site != null) {
            fragmentRef.get()?.let { fragment ->
                fragment.mapDidEndLoadingTaskHandler.handle(SiteChangedTask(fragment, site))
            }
            // Starting the data load here is what later triggers the DataManager callbacks above
            // for this site.
            Pointr.pointr?.dataManager?.loadDataForSite(site)
        }
    }

    /**
     * Every check must pass in this order: valid location, the config flag, the search view in its
     * Base state, and no highlighted POI. When shouldCheckForUserBounds is false this always
     * returns false, so a call with polite false never auto-focuses.
     */
    private fun canAutoFocus(shouldCheckForUserBounds: Boolean, targetEntityType: Int): Boolean {
        // The user's location has to be valid
        val location = currentLocation()
        var focusWithLocation = location != null && location.isValid
        if (!focusWithLocation) {
            return false
        }
        // Check for `shouldFocusOnFirstUserLocation` boolean value of the widget config
        focusWithLocation = fragmentRef.get()?.widgetConfig?.shouldFocusOnFirstUserLocation == true
        if (!focusWithLocation) {
            return false
        }
        // Check search view layout state
        focusWithLocation = fragmentRef.get()?.searchFragment?.layoutState == PTRSearchLayoutState.Base
        if (!focusWithLocation) {
            return false
        }
        // Check if a poi is selected to highlight
        focusWithLocation = fragmentRef.get()?.mapFragment?.highlightedPoi == null
        if (!focusWithLocation) {
            return false
        }
        // Check for tracking mode settings if it matters
        if (shouldCheckForUserBounds) {
            val trackingMode = fragmentRef.get()?.mapFragment?.trackingModeWorker
            // With no tracking mode worker the check is treated as tracking; when tracking is off
            // the method falls through to false.
            if (trackingMode == null || trackingMode.isSetToTrackingMode) {
                val focusOnUserSite = currentLocation()?.level?.building?.site
                return when (targetEntityType) {
                    // Type 1 compares sites, falling back to selectedSite when the selected level
                    // has no building; type 2 compares buildings; any other value compares levels.
                    1 -> focusOnUserSite == (selectedLevel?.building?.site ?: selectedSite) // Should focus only if the site being shown is the user's current site
                    2 -> currentLocation()?.level?.building == selectedBuilding // Should focus only if the selected building is the user's current building
                    else -> currentLocation()?.level == selectedLevel // Should focus only if the selected level is the user's current level
                }
            }
        }
        return false
    }

    // Focus the camera on the site, or on the user's location when auto focus applies
    private fun focusOnSite(
        site: Site?, centered: Boolean, polite: Boolean,
        animationType: PTRMapAnimationType, onSiteFocusingCallback: ((Any?) -> Unit)?
    ) {
        // Check if we can focus
        if (site == null) {
            Plog.w("Cannot focus on null site")
            onSiteFocusingCallback?.invoke("Given site is null")
            return
        }
        if (canAutoFocus(shouldCheckForUserBounds = polite, targetEntityType = 1)) {
            focusOnCurrentLocation(onSiteFocusingCallback)
            return
        }
        val boundingBox = site.boundingBox
        if (boundingBox == null) {
            Plog.w("Could not get bounding box for site: " + site.title + " - will not focus.")
            onSiteFocusingCallback?.invoke("Could not get bounding box")
            return
        }
        if (!centered) {
            Plog.v("No need to focus on level")
            onSiteFocusingCallback?.invoke(null)
        } else {
            CameraManager.animateToBoundingBox(
                boundingBox, animationType, -1.0, -1.0, onSiteFocusingCallback ?: {}
            )
        }
    }

    /**
     * Levels have no box of their own here, so the camera goes to the level's building bounding
     * box; a level without a building reports "Could not get bounding box".
     */
    private fun zoomToLevel(
        level: Level, centered: Boolean,
        polite: Boolean, animationType: PTRMapAnimationType,
        minZoom: Double, maxZoom: Double,
        onLevelZoomingCallback: ((Any?) -> Unit)?
    ) {
        // Check if we can focus
        if (canAutoFocus(shouldCheckForUserBounds = polite, targetEntityType = 3)) {
            focusOnCurrentLocation(onLevelZoomingCallback)
            return
        }
        val finalBoundingBox: BoundingBox? = level.building?.boundingBox

        if (finalBoundingBox == null) {
            Plog.w("Could not get bounding box for level: $level - will not focus.")
            onLevelZoomingCallback?.invoke("Could not get bounding box")
            return
        }
        if (!centered) {
            Plog.v("No need to focus on level")
            onLevelZoomingCallback?.invoke(null)
        } else {
            CameraManager.animateToBoundingBox(
                finalBoundingBox,
                animationType,
                -1.0,
                -1.0,
                onLevelZoomingCallback ?: {}
            )
        }
    }

    /**
     * Runs on the UI thread and marks the model as live when the user's located level equals this
     * level. The list is rebuilt from the fragment's own building and level, and only when a level
     * selector worker exists.
     */
    private fun notifyLevelChanged(level: Level) {
        val fragment = fragmentRef.get()
        fragment?.executor?.runOnUiThread {
            val doesMatchLive: Boolean =
                fragment.mapFragment?.locationWorker?.currentLocation?.level == level
            val model = LevelViewModel(level, doesMatchLive, true)
            fragment.mapWidgetBinding?.run {
                levelSelectorView.setSelectedLevelModel(model)
                if (fragment.mapFragment?.levelSelectorWorker != null) {
                    LevelSelectorHelper.buildLevelModels(
                        fragment.building, fragment.level, currentLocation()
                    )?.let { levelModelList ->
                        levelSelectorView.updateLevelsList(levelModelList)
                    }
                }
            }
        }
    }

    /**
     * polite is false, so canAutoFocus never passes here and the camera always goes to the
     * building box, without animation.
     */
    fun focusOnLevel(level: Level?, onFocusingCompleted: ((Any?) -> Unit)?) {
        if (level != null) {
            updateBuildingFilter(emptyList())
            zoomToLevel(level, true, false,
                PTRMapAnimationType.none, -1.0, -1.0, onFocusingCompleted)
        } else {
            onFocusingCompleted?.invoke("Given level is null")
        }
    }

    // Update the visual map filter according
    // to currently select building
    private fun updateBuildingFilter(buildings: List<Int>) {
        // If the list passed in is empty, fill it with
        // buildings under the current site, if possible
        var buildings = buildings
        if (buildings.isEmpty()) {
            // Check if we have a selected level
            val level = selectedLevel ?: return
            // Check if that level has a building
            val building = level.building ?: return
            // Check if that building has a site
            val site = building.site ?: return
            // Check if we have any known buildings
            val siteBuildings = site.buildings ?: return
            buildings = siteBuildings.map { building -> building.internalIdentifier }
        }
        // If the buildings list is still empty, then
        // we can't do any filtering
        if (buildings.isEmpty()) {
            Plog.v("Building list is empty. Not updating the filter")
            return
        }

        // Run the filtering on UI thread
        executor.runOnUiThread {
            // The style may not be loaded yet; in that case no layer is changed.
            mapViewRef.get()?.getMapAsync(OnMapReadyCallback { mapboxMap: MapboxMap ->
                val style = mapboxMap.style ?: return@OnMapReadyCallback

                style.layers?.forEach { mapLayer ->
                    val layerId = mapLayer.id
                    if(layerId.contains("building-outline")) {
                        if (mapLayer is FillExtrusionLayer) {
                            // Expression.all() with no arguments matches every feature, so outline
                            // layers are never limited to the selected buildings.
                            mapLayer.setFilter(Expression.all())
                        } else if (mapLayer is FillLayer) {
                            mapLayer.setFilter(Expression.all())
                        } else if (mapLayer is SymbolLayer) {
                            mapLayer.setFilter(Expression.all())
                        }
                    } else if(layerId.contains("site-outline")) {
                        if (mapLayer is FillExtrusionLayer) {
                            mapLayer.setFilter(Expression.all())
                        } else if (mapLayer is FillLayer) {
                            mapLayer.setFilter(Expression.all())
                        } else if (mapLayer is SymbolLayer) {
                            mapLayer.setFilter(Expression.all())
                        }
                    } else if (layerId.contains("_ptr")) {
                        if (mapLayer is LineLayer) {
                            // Only layers that already carry a filter are rewritten;
                            // buildLayerFilter decides from that filter which parts to replace.
                            val currentFilter = mapLayer.filter
                            if (currentFilter != null) {
                                buildLayerFilter(currentFilter, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        } else if (mapLayer is HeatmapLayer) {
                            val currentFilter = mapLayer.filter
                            if (currentFilter != null) {
                                buildLayerFilter(currentFilter, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        } else if (mapLayer is CircleLayer) {
                            val currentFilter = mapLayer.filter

                            if (currentFilter != null) {
                                buildLayerFilter(currentFilter, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        } else if (mapLayer is SymbolLayer) {
                            val currentFilter = mapLayer.filter
                            if (currentFilter != null) {
                                buildLayerFilter(currentFilter, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        } else if (mapLayer is FillLayer) {
                            val currentFilterExpression = mapLayer.filter
                            if (currentFilterExpression != null) {
                                buildLayerFilter(currentFilterExpression, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        } else if (mapLayer is FillExtrusionLayer) {
                            val currentFilter = mapLayer.filter
                            if (currentFilter != null) {
                                buildLayerFilter(currentFilter, buildings)?.let {
                                    mapLayer.setFilter(it)
                                }
                            }
                        }
                    }
                }
            })
        }
        // Trigger listeners
        for (listener in listeners) {
            // Listeners get the selected level at once on the caller's thread, usually before the
            // queued UI-thread filtering has run; nothing is sent when no level is selected.
            selectedLevel?.let { listener.invoke(it) }
        }
    }

    /**
     * Finds the smallest positive minZoom among "_ptr" layers, leaving out outlines and fill
     * layers. For minZooms 0, 15 and 17 the result is 15. It returns 0 without a style, and
     * Float.MAX_VALUE when no layer qualifies.
     */
    private fun getMinLayerZoom(): Float {
        val style = fragmentRef.get()?.mapFragment?.mapBoxMap?.get()?.style
        if (style == null) {
            Plog.w("style is null")
            return 0.0f
        }

        var minZoom = Float.MAX_VALUE
        for (layer in style.layers) {
            if (layer.id.endsWith("_ptr")
                && layer.minZoom > 0 && !layer.id.contains("building-outline") && !layer.id.contains(
                    "site-outline"
                )
                && layer !is FillLayer && layer !is FillExtrusionLayer
            ) {
                minZoom = minOf(minZoom, layer.minZoom)
            }
        }
        return minZoom
    }

    private fun fitZoomForSite(site: Site?) {
        // Re-posts itself to the UI thread, since it goes on to change style layers.
        if(!PointrExecutor.isUiThread()) {
            executor.runOnUiThread { fitZoomForSite(site) }
            return
        }
        if (site == null) return

        // Determine max zoom to view an entire site
        var buildingZoom = java.lang.Double.MAX_VALUE

        val siteZoom = geometryCalculator.siteExtent(site)

        // The smallest building value wins, so with buildings giving 17.2 and 16.4, buildingZoom
        // is 16.4.
        site.buildings.forEach { building ->
            buildingZoom = min(geometryCalculator.buildingExtent(building), buildingZoom)
        }

        arrangeZoomLevels(siteZoom, buildingZoom)
    }

    private fun arrangeZoomLevels(siteZoom: Double, buildingZoom: Double) {
        val style = fragmentRef.get()?.mapFragment?.mapBoxMap?.get()?.style
        if(style == null) {
            Plog.w("Style is null. Cannot arrange zoom levels!")
            return
        }
        val buildingOutlineLayer = fragmentRef.get()?.mapFragment?.mapBoxMap?.get()?.style?.getLayer("fill_building-outline_ptr")
        if(buildingOutlineLayer == null) {
            Plog.w("Building outline layer `fill_building-outline_ptr` does not exist in the style. Cannot arrange zoom levels!")
            return
        }
        // After a rearrangement the outline maxZoom is buildingZoom - 0.1, so a repeat call
        // for the same site stops here. When a site has no buildings, buildingZoom stays at
        // Double.MAX_VALUE and this also returns early.
        if(buildingOutlineLayer.maxZoom < buildingZoom) {
            Plog.i("Building outline layer's maximum zoom level `" + buildingOutlineLayer.maxZoom + "` is already less than calculated value `" + buildingZoom + "`. No need to rearrange zoom levels.")
            return
        }

        // Read before the loop below changes any layer, so the offset is based on the original
        // zoom ranges.
        val minZoom = getMinLayerZoom()

        // Defaults to true when no configuration is available.
        val dynamicallyUpdateMinimumZoomLevel = Pointr.pointr?.configurationManager?.globalConfiguration?.userInterfaceConfiguration?.enableDynamicMinimumZoomLevel ?: true

        val siteOutlineMaxZoom = siteZoom.toFloat() - 0.1f
        val buildingOutlineMaxZoom = buildingZoom.toFloat() - 0.1f

        // The fragment's minimum zoom can only be lowered here, never raised: with siteZoom 14 and
        // a minimum of 15, it becomes 13.9.
        if (dynamicallyUpdateMinimumZoomLevel) {
            fragmentRef.get()?.mapFragment?.let { mapFragment ->
                if(mapFragment.minimumZoomLevel > siteOutlineMaxZoom.toDouble()) {
                    mapFragment.minimumZoomLevel = siteOutlineMaxZoom.toDouble()
                }
            }
        }

        // Shifts every other "_ptr" layer so that its zoom range starts where the building outline
        // now ends. For example, with a smallest layer minZoom of 17 and a building zoom of 16,
        // buildingOutlineMaxZoom is 15.9 and the offset is 1.1, so a layer with minZoom 17 becomes
        // 15.9.
        val extraOffset = minZoom - buildingOutlineMaxZoom


        // The maxZoom of a "_ptr" layer moves only when it is below 24, and is capped at 24.
        // minZoom moves only when it is positive, and is floored at 0. With a negative offset the
        // ranges move up: minZoom 15 and buildingZoom 17 give an offset of -1.9, so a maxZoom of
        // 23 would become 24.9 and is capped at 24.
        style.layers.forEach { layer ->
            val layerId: String = layer.id
            if(layerId.contains("site-outline")) {
                layer.minZoom = 0f
                layer.maxZoom = siteOutlineMaxZoom
            } else if(layerId.contains("building-outline")) {
                layer.minZoom = 0f
                layer.maxZoom = buildingOutlineMaxZoom
            } else if(layerId.endsWith("_ptr")) {
                if(layer.maxZoom < 24)
                    layer.maxZoom = min(layer.maxZoom - extraOffset, 24f)
                if(layer.minZoom > 0)
                    layer.minZoom = max(layer.minZoom - extraOffset, 0f)
            } else if (layerId == "buildings" ||
                layerId == "buildings-3D" ||
                layerId == "meta-buildings") {
                layer.minZoom = 0f
                layer.maxZoom = buildingOutlineMaxZoom
            }


        }

    }

    /**
     * Decides by looking for "bid" and "lvl" in the filter's string form and replaces those parts
     * instead of merging with them. A filter with both becomes the building filter AND the level
     * filter, one with only "lvl" becomes the level filter, and one with neither is returned
     * unchanged. Without a selected level, the level filter is built from
     * PositioningTypes.INVALID_INTEGER.
     */
    private fun buildLayerFilter(currentFilterExpression: Expression, buildingIds: List<Int>): Expression? {
        val selectedLevelIndex = selectedLevel?.index ?: PositioningTypes.INVALID_INTEGER
        val levelIdExpression = LevelFilterExpressions.buildLevelFilter(selectedLevelIndex)
        val buildingsIdExpression = LevelFilterExpressions.buildBuildingFilter(buildingIds)
        val currentFilterExpressionString = currentFilterExpression.toString()
        val isLevelExpression = currentFilterExpressionString.contains("lvl")
        if(currentFilterExpressionString.contains("bid")) {
            if(isLevelExpression) {
                return Expression.all(buildingsIdExpression, levelIdExpression)
            } else {
                return buildingsIdExpression
            }
        } else if(isLevelExpression) {
            return levelIdExpression
        } else {
            return currentFilterExpression
        }

    }

    /**
     * Returns 0 when the location is missing or invalid, or when no path manager exists; the
     * approximate distance is truncated, so 12.9 becomes 12.
     */
    fun getDistanceToPoi(poi: Poi): Int {
        var distanceToPoi = 0
        val currentLocation = currentLocation()
        if(currentLocation != null && currentLocation.isValid) {
            val pathManager = Pointr.pointr?.pathManager
            if(pathManager != null) {
                distanceToPoi = pathManager.getApproximateDistance(currentLocation, poi).toInt()
            }
        }
        return distanceToPoi
    }

    /**
     * A null POI gives null; otherwise the details carry the distance from getDistanceToPoi.
     */
    fun getPoiDetails(poi: Poi?): PoiDetailsModel? {
        if(poi == null) return null
        val distanceToPoi = getDistanceToPoi(poi)
        return PoiDetailsModel(poi, distanceToPoi, true)
    }

    /** Shows the level (null: none), zooming to it only when asked. */
    fun zoomToLevel(
        level: Level?,
        shouldZoomToLevel: Boolean = true,
        animationType: PTRMapAnimationType = PTRMapAnimationType.standard,
        completion: ((String?) -> Unit)? = null
    ) = showLevel(
        level, animationType = animationType, shouldZoomToLevel = shouldZoomToLevel,
        onZoomingCompleted = completion?.let { callback -> { result: Any? -> callback(result as String?) } }
    )

    /**
     * Static entry points to the same builders that buildLayerFilter uses, so other code can build
     * matching building and level filters.
     */
    companion object {
        /** The layers' building filter: features of these buildings, or of none. */
        @JvmStatic
        fun buildBuildingFilter(buildingIds: List<Int>) = LevelFilterExpressions.buildBuildingFilter(buildingIds)

        /** The layers' level filter: features of this level, or of none. */
        @JvmStatic
        fun buildLevelFilter(level: Int) = LevelFilterExpressions.buildLevelFilter(level)
    }

}
