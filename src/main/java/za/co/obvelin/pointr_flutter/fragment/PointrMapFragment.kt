package za.co.obvelin.pointr_flutter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.LocationFactory
import com.brabevel.core.R
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PtrDataLoadState
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.PTRMapMarker
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.pathfinding.PTRPathFailure
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.LocationAware
import za.co.obvelin.pointr_flutter.enums.MapViewState
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler
import za.co.obvelin.pointr_flutter.event.MapStateEventHandler
import za.co.obvelin.pointr_flutter.model.LocationSharePayload

/**
 * The fragment that the platform view shows: it hosts the map widget, shows the configured
 * building, and reports the map's state and its exit button to Flutter.
 */
class PointrMapFragment : Fragment() {
    private var configuration: MapFragmentConfiguration? = null
    private var mapStateEventHandler: MapStateEventHandler? = null
    private var mapExitButtonEventHandler: MapExitButtonEventHandler? = null
    private var sharedLocation: LocationSharePayload? = null
    private var sharedLocationMarker: PTRMapMarker? = null
    private val containerId = View.generateViewId()

    var mapWidget: PTRMapWidgetFragment? = null
        private set

    private val mapStateListener = object : MapWidgetEventsListener {
        // A route's or a position's failure after the load leaves the map LOADED.
        private var loaded = false

        override fun onMapLoadStateUpdate(state: PtrDataLoadState) {
            loaded = state == PtrDataLoadState.UPTO_DATE
            mapStateEventHandler?.sinkEvent(if (state == PtrDataLoadState.UPTO_DATE) MapViewState.LOADED else MapViewState.LOADING)
        }

        override fun onFailure(error: PTRError) {
            if (!loaded) mapStateEventHandler?.sinkEvent(MapViewState.FAILED)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val configuration = configuration ?: return
        val widget = PTRMapWidgetFragment().apply {
            widgetConfig = configuration.toWidgetConfiguration()
            mapExitButtonEventHandler?.let { exitButtonEventsHandler = MapWidgetExitButtonEventHandler(it) }
            advertiser.addListener(mapStateListener)
        }
        childFragmentManager.beginTransaction().replace(containerId, widget).commitNow()
        mapWidget = widget
        mapStateEventHandler?.sinkEvent(MapViewState.LOADING)
        showConfiguredBuilding()
    }

    /** The site of the configured building, among the sites of the content. */
    private fun configuredSite(): Site? = configuration?.buildingId?.let { buildingId ->
        Pointr.getPointr()?.siteManager?.sites?.firstOrNull { site -> site.buildings.any { it.internalIdentifier == buildingId } }
    }

    /** Shows the configured building; a failure shows why. */
    private fun showConfiguredBuilding() {
        val widget = mapWidget ?: return
        val buildingId = configuration?.buildingId ?: return
        val site = configuredSite()
        if (site == null) {
            widget.handleFailure("Building $buildingId cannot be found", PTRError.NoBuilding, ::showConfiguredBuilding, {}) { _: PTRError? -> }
        } else {
            widget.showBuilding(site.internalIdentifier, buildingId, PTRMapAnimationType.none) { _: PTRError? -> }
        }
    }

    /** The widget, once it shows a site. */
    private fun shownSite(): Pair<PTRMapWidgetFragment, Site> {
        val widget = mapWidget ?: throw PointrException("MAP_NOT_READY", "The map is not ready")
        Pointr.getPointr() ?: throw PointrException("POINTR_INSTANCE_NOT_AVAILABLE", "Pointr instance is not available")
        val site = widget.site ?: configuredSite() ?: throw PointrException("MAP_NOT_READY", "The map shows no site")
        return widget to site
    }

    private fun findPoi(site: Site, poiIdentifier: String): Poi =
        Pointr.getPointr()?.poiManager?.getPoiByIdentifier(site, poiIdentifier)
            ?: throw PointrException("POI_NOT_FOUND", "No POI $poiIdentifier in ${site.title}")

    /** Shows the details of the POI of the view's site, on its level. */
    fun showPoiDetails(poiIdentifier: String) {
        val (widget, site) = shownSite()
        widget.onPoiClicked(findPoi(site, poiIdentifier), true, PTRPoiEventOrigin.Unknown)
    }

    /** A route from the user to the POI of the view's site, drawn on the map. */
    fun navigateToPoi(poiIdentifier: String) {
        val (widget, site) = shownSite()
        widget.showPathFinding(findPoi(site, poiIdentifier))
    }

    /** A route from the user to the point on that level of the view's building, drawn on the map. */
    fun navigateToLocation(lat: Double, lon: Double, levelIndex: Int) {
        val (widget, site) = shownSite()
        navigateTo(widget, site, configuration?.buildingId ?: -1, levelIndex, lat, lon)
    }

    private fun navigateTo(widget: PTRMapWidgetFragment, site: Site, buildingId: Int, levelIndex: Int, lat: Double, lon: Double) {
        val building = site.buildings.firstOrNull { it.internalIdentifier == buildingId }
            ?: throw PointrException("INVALID_BUILDING", "Site ${site.title} has no building $buildingId")
        val level = building.levels.firstOrNull { it.index == levelIndex }
            ?: throw PointrException("INVALID_LEVEL", "Building ${building.title} has no level $levelIndex")
        routeTo(widget, LocationAware(LocationFactory.createLocationOnLevel(GeoPoint(lat, lon), level)))
    }

    /** Draws the route to the destination, or shows why there is none. */
    private fun routeTo(widget: PTRMapWidgetFragment, destination: LocationAware) {
        widget.ptrMapWidgetDataManager.loadPathToLocation(destination) { session, error ->
            if (session != null) {
                widget.showPathFindingInternal(session, PTRMapAnimationType.standard) {}
            } else {
                val failure = error ?: PTRPathFailure.NoPath.type
                widget.handleFailure(failure, PTRPathFailure.instance(failure)?.ptrError ?: PTRError.NoPath,
                    { routeTo(widget, destination) }, {}) { _: PTRError? -> }
            }
        }
    }

    /** A route to the last shared location. */
    fun navigateToSharedLocation() {
        val payload = sharedLocation ?: throw PointrException("NO_SHARED_LOCATION", "No shared location has been received")
        val (widget, site) = shownSite()
        navigateTo(widget, site, payload.buildingID, payload.levelIndex, payload.lat, payload.lon)
    }

    fun hasSharedLocation(): Boolean = sharedLocation != null

    /** Shows the shared position as a marker on its level, in place of the previous one. */
    fun showSharedLocation(payload: LocationSharePayload) {
        sharedLocation = payload
        val map = mapWidget?.mapFragment ?: return
        val level = configuredSite()?.buildings?.firstOrNull { it.internalIdentifier == payload.buildingID }
            ?.levels?.firstOrNull { it.index == payload.levelIndex }
        sharedLocationMarker?.let(map.annotationManager::removeMarker)
        val marker = PTRMapMarker(latitude = payload.lat, longitude = payload.lon, level = level, view = sharedLocationView())
        sharedLocationMarker = marker
        map.annotationManager.addMarker(marker)
        map.level?.let(map.annotationManager::showMarkersForLevel)
    }

    /** The shared position's marker: a plain dot. */
    private fun sharedLocationView(): View = View(requireContext()).apply {
        val size = (16 * resources.displayMetrics.density).toInt()
        layoutParams = ViewGroup.LayoutParams(size, size)
        setBackgroundResource(R.drawable.shared_location_marker)
    }

    private fun MapFragmentConfiguration.toWidgetConfiguration() = PTRMapWidgetConfiguration(
        isMapTrackingModeButtonEnabled = isMapTrackingModeButtonEnabled,
        isMapTrackingModeHandlerEnabled = isLocationEnabled,
        isPoiDetailViewEnabled = isPoiDetailViewEnabled,
        isRouteSummaryEnabled = isRouteSummaryEnabled,
        isPathFindingEnabled = isPathFindingEnabled,
        isRouteHeaderViewEnabled = isRouteHeaderViewEnabled,
        isAugmentingRealityEnabled = true,
        isLocationEnabled = isLocationEnabled,
        isBuildingLevelSelectorEnabled = isBuildingLevelSelectorEnabled,
        isSearchEnabled = isSearchEnabled,
        isExitButtonEnabled = true
    )

    companion object {
        fun newInstance(
            configuration: MapFragmentConfiguration,
            mapStateEventHandler: MapStateEventHandler,
            mapExitButtonEventHandler: MapExitButtonEventHandler
        ): PointrMapFragment = PointrMapFragment().also {
            it.configuration = configuration
            it.mapStateEventHandler = mapStateEventHandler
            it.mapExitButtonEventHandler = mapExitButtonEventHandler
        }
    }
}
