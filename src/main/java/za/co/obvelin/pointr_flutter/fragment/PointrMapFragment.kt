package za.co.obvelin.pointr_flutter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PtrDataLoadState
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapWidgetFragment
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
    private val containerId = View.generateViewId()

    var mapWidget: PTRMapWidgetFragment? = null
        private set

    private val mapStateListener = object : MapWidgetEventsListener {
        override fun onMapLoadStateUpdate(state: PtrDataLoadState) {
            mapStateEventHandler?.sinkEvent(if (state == PtrDataLoadState.UPTO_DATE) MapViewState.LOADED else MapViewState.LOADING)
        }

        override fun onFailure(error: PTRError) {
            mapStateEventHandler?.sinkEvent(MapViewState.FAILED)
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

    /** Shows the details of the POI of the view's site, on its level. */
    fun showPoiDetails(poiIdentifier: String) {
        val widget = mapWidget ?: throw PointrException("MAP_NOT_READY", "The map is not ready")
        val site = widget.site ?: configuredSite() ?: throw PointrException("MAP_NOT_READY", "The map shows no site")
        val poi = Pointr.getPointr()?.poiManager?.getPoiByIdentifier(site, poiIdentifier)
            ?: throw PointrException("POI_NOT_FOUND", "No POI $poiIdentifier in ${site.title}")
        widget.onPoiClicked(poi, true, PTRPoiEventOrigin.Unknown)
    }

    fun navigateToPoi(poiIdentifier: String) {
        throw PointrException("MAP_NOT_READY", "The map is not ready")
    }

    fun navigateToLocation(lat: Double, lon: Double, levelIndex: Int) {
        throw PointrException("MAP_NOT_READY", "The map is not ready")
    }

    fun navigateToSharedLocation() {
        throw PointrException("NO_SHARED_LOCATION", "No shared location has been received")
    }

    fun hasSharedLocation(): Boolean = sharedLocation != null

    fun showSharedLocation(payload: LocationSharePayload) {
        sharedLocation = payload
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
