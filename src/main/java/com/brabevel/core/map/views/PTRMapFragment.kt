/*
 * Hosts the MapView and builds its style in a fixed order. When the map arrives, the empty style
 * is set and the base sources and layers are added; then queued tasks run, and the ready action
 * and the mapDidEndLoading event follow. Site content goes into one shared GeoJSON source once per
 * site. The highlight, the user dot and the portal each change a source or a filter on the UI
 * thread through the executor. Workers are assigned from outside, and every event goes first to
 * this fragment's advertiser and then to the widget's.
 */
package com.brabevel.core.map.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brabevel.ArWorker
import com.brabevel.CustomFeatureLayerManager
import com.brabevel.LevelSelectorHelper
import com.brabevel.MapAnnotationManager
import com.brabevel.MapEventsWorker
import com.brabevel.MapLoadingStartAction
import com.brabevel.MapFocusController
import com.brabevel.MapPositionTracker
import com.brabevel.PathDisplayController
import com.brabevel.TrackingModeWorker
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirection
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.PointrExecutor
import com.brabevel.core.util.internal.advertise
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/** Tells which POIs the map shows after a filter. */
interface PoisFilterCallback {
    fun onPoisFiltered(pois: List<Poi>)
}

/**
 * The map: a MapView whose style holds the content of each site once its data is ready (building
 * outlines, POIs, the path layer), the workers that the widget attaches, and the map's events for
 * its listeners.
 */
open class PTRMapFragment : Fragment(), DataManager.Listener {
    /**
     * Used to post every style change to the UI thread; its jobs are cancelled when the view is
     * destroyed.
     */
    val executor = PointrExecutor(PTRMapFragment::class.java.toString())
    val advertiser = PTRAdvertiserImpl<PTRListener>()
    /**
     * Weak, so advertise quietly skips the widget once it has been collected.
     */
    var mapWidget: WeakReference<PTRMapWidgetFragment>? = null
    var mapView: MapView? = null
        private set
    /**
     * Set when getMapAsync delivers the map; until then every style call here does nothing.
     */
    var mapBoxMap: WeakReference<MapboxMap>? = null
        private set
    var poisFilterCallback: PoisFilterCallback? = null
    var loadTileTimeoutRunner: Future<*>? = null
    var mapEventsWorker: MapEventsWorker? = null
    var trackingModeWorker: TrackingModeWorker? = null
    internal var pathWorker: PathDisplayController? = null
    var arWorker: ArWorker? = null
    var locationWorker: MapPositionTracker? = null
    var levelSelectorWorker: LevelSelectorHelper? = null
    var mapDataWorker: MapFocusController? = null
    /** Tasks that wait for the map and its style. */
    val fragmentReadyTaskHandler = PendingTasksHandler()
    var highlightedPoi: Poi? = null
        private set
    var currentPath: Path? = null
    /**
     * Read in onCreateView's map callback, when the map first arrives.
     */
    var minimumZoomLevel: Double = defaultMinimumZoomLevel
    var defaultLocationZoomLevel: Double = 19.0
    /**
     * Internal identifiers of sites whose content is already in the content source; addSiteContent
     * skips them.
     */
    private val sitesOnMap = HashSet<Int>()
    /** The annotations and view markers on this map. */
    val annotationManager = MapAnnotationManager()
    /** The host's own layers of features on this map. */
    val customFeatureLayerManager = CustomFeatureLayerManager()

    val currentPathSession: PathSession?
        get() = pathWorker?.session

    /**
     * NO_TRACKING while no tracking mode worker is attached.
     */
    val currentTrackingMode: MapTrackingMode
        get() = trackingModeWorker?.currentMode() ?: MapTrackingMode.NO_TRACKING

    val level: Level?
        get() = mapDataWorker?.selectedLevel

    /**
     * False when no level is shown or the location has no level; otherwise the levels are compared
     * by equality.
     */
    val isUserOnDisplayedLevel: Boolean
        get() = level != null && locationWorker?.currentLocation?.level == level

    /** Tells the map's own listeners and those of its widget. */
    fun advertise(action: (PTRListener) -> Unit) {
        // The fragment's own listeners are told first, then the widget's, if the widget still
        // exists.
        advertiser.advertise(action)
        mapWidget?.get()?.advertise(action)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = MapView(inflater.context)
        mapView = view
        annotationManager.initMarkerViewManager(view)
        mapEventsWorker = MapEventsWorker(this)
        // Registered before the map loads, so a site can be ready before the style;
        // onDataManagerReadyForSite then waits in the pending task handler.
        Pointr.getPointr()?.dataManager?.addListener(this)
        advertise(MapLoadingStartAction(this))
        view.getMapAsync { map ->
            mapBoxMap = WeakReference(map)
            map.setMinZoomPreference(minimumZoomLevel)
            map.setMaxZoomPreference(defaultMaximumZoomLevel)
            // The style starts empty; everything drawn comes from the layers added in the
            // callback.
            map.setStyle(Style.Builder().fromJson(EMPTY_STYLE)) { style ->
                addBaseLayers(style)
                // Queued site content runs only now, after addBaseLayers has created the content
                // source it writes into.
                fragmentReadyTaskHandler.runPendingOperations()
                StartFragmentReadyPendingOperations(this)()
                advertise { (it as? MapEventsListener)?.mapDidEndLoading(this) }
            }
        }
        return view
    }

    override fun onDestroyView() {
        Pointr.getPointr()?.dataManager?.removeListener(this)
        // Queued tasks are cancelled so that none runs against a destroyed view.
        fragmentReadyTaskHandler.cancelOperations()
        mapEventsWorker?.pause()
        annotationManager.destroy()
        executor.cancelJobs()
        // Only the MapView is dropped; mapBoxMap keeps its weak reference.
        mapView = null
        super.onDestroyView()
    }

    /** The content of a site reaches the map once the core has it. */
    override fun onDataManagerReadyForSite(site: Site) {
        fragmentReadyTaskHandler.handle {
            // Nothing happens if the style is gone by the time the UI thread runs this.
            executor.runOnUiThread { mapBoxMap?.get()?.style?.let { addSiteContent(it, site) } }
        }
    }

    /** Shows the level, as the level selector and the user's position ask. */
    @JvmOverloads
    fun show(level: Level?, animated: Boolean, zoomed: Boolean = true) {
        // animated false maps to PTRMapAnimationType.none.
        mapDataWorker?.showLevel(
            level,
            animationType = if (animated) PTRMapAnimationType.standard else PTRMapAnimationType.none,
            shouldZoomToLevel = zoomed
        )
    }

    fun highlightPoi(poi: Poi) {
        // Recorded before the style call, so highlightedPoi is set even when the map is not ready.
        highlightedPoi = poi
        setHighlight(poi.id)
    }

    fun unhighlightAllPois() {
        highlightedPoi = null
        setHighlight(null)
    }

    private fun setHighlight(poiId: String?) = executor.runOnUiThread {
        // Only the highlight layer's filter changes, selecting features by their fid property; the
        // content source itself is untouched.
        mapBoxMap?.get()?.style?.getLayerAs<SymbolLayer>(HIGHLIGHT_LAYER)?.setFilter(
            Expression.eq(Expression.get("fid"), Expression.literal(poiId ?: ""))
        )
    }

    /** The user's position as a dot on the map, on its level; null takes it away. */
    fun showUserLocation(location: CalculatedLocation?) = executor.runOnUiThread {
        // Before the style loads there is no source, and the call does nothing.
        val source = mapBoxMap?.get()?.style?.getSourceAs<GeoJsonSource>(USER_SOURCE) ?: return@runOnUiThread
        // A location that is not geo-valid clears the dot. A missing level or building becomes
        // INVALID_INTEGER, the same values that the user layer's initial filter matches.
        val features = location?.takeIf { it.isGeoValid }?.let {
            listOf(Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)).apply {
                addNumberProperty("lvl", it.level?.index ?: PositioningTypes.INVALID_INTEGER)
                addNumberProperty("bid", it.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)
            })
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features.orEmpty()))
    }

    /** The portal between buildings of a path: a marker on the map at the direction's point. */
    fun showInterBuildingPortal(direction: PathDirection) = setPortal(direction, true)

    fun hideInterBuildingPortal(direction: PathDirection) = setPortal(direction, false)

    private fun setPortal(direction: PathDirection, visible: Boolean) = executor.runOnUiThread {
        val style = mapBoxMap?.get()?.style ?: return@runOnUiThread
        val location = direction.location
        // The source holds at most one point, so a new portal replaces the last one, and hiding
        // empties it whatever direction is passed.
        style.getSourceAs<GeoJsonSource>(PORTAL_SOURCE)?.setGeoJson(
            FeatureCollection.fromFeatures(
                if (visible) listOf(Feature.fromGeometry(Point.fromLngLat(location.lon, location.lat))) else emptyList()
            )
        )
    }

    /** A level change on the map: the map shows that level, and its markers follow. */
    fun handleLevelChange(level: Level) {
        mapDataWorker?.showLevel(level, shouldZoomToLevel = false)
        annotationManager.showMarkersForLevel(level)
    }

    /** Markers show only within their zoom range. */
    fun handleZoomChange(zoom: Double) {
        annotationManager.updateMarkersForZoom(zoom)
    }

    private fun addBaseLayers(style: Style) {
        // Layers draw in the order they are added, so outlines sit under the POIs and the
        // highlight over them, with the path, the user dot and the portal on top.
        style.addSource(GeoJsonSource(CONTENT_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        // Only features with the outline typeCode pass, which are the building polygons added in
        // addSiteContent.
        style.addLayer(FillLayer(OUTLINE_LAYER, CONTENT_SOURCE).withProperties(PropertyFactory.fillColor(OUTLINE_COLOR))
            .also { it.setFilter(Expression.eq(Expression.get("typeCode"), Expression.literal(OUTLINE_TYPE))) })
        val pois = SymbolLayer(POI_LAYER, CONTENT_SOURCE).withProperties(
            PropertyFactory.textField(Expression.get("name")),
            PropertyFactory.iconImage("poi"),
            PropertyFactory.iconAnchor("center"),
            PropertyFactory.iconAllowOverlap(false)
        )
        // Until a building is shown, no building's POIs pass; MapFocusController then filters by
        // the shown buildings and level.
        pois.setFilter(Expression.all(
            Expression.eq(Expression.get("bid"), Expression.literal(PositioningTypes.INVALID_INTEGER)),
            Expression.eq(Expression.get("lvl"), Expression.literal(PositioningTypes.INVALID_INTEGER))
        ))
        style.addLayer(pois)
        // Stored in the companion object, so all instances share it and the last map to load its
        // style sets it.
        defaultLayerForSelection = pois
        // Reads the same content source as the POI layer; setHighlight later changes only its
        // filter.
        style.addLayer(SymbolLayer(HIGHLIGHT_LAYER, CONTENT_SOURCE).withProperties(PropertyFactory.textField(Expression.get("name")))
            .also { it.setFilter(Expression.eq(Expression.get("fid"), Expression.literal(""))) })
        style.addSource(GeoJsonSource(PATH_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        // Starts hidden, over an empty path source.
        style.addLayer(LineLayer(PATH_LAYER, PATH_SOURCE).withProperties(PropertyFactory.visibility(Property.NONE)))
        style.addSource(GeoJsonSource(USER_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        style.addLayer(CircleLayer(USER_LAYER, USER_SOURCE).withProperties(PropertyFactory.circleColor(USER_COLOR))
            .also { it.setFilter(Expression.all(
                Expression.eq(Expression.get("bid"), Expression.literal(PositioningTypes.INVALID_INTEGER)),
                Expression.eq(Expression.get("lvl"), Expression.literal(PositioningTypes.INVALID_INTEGER))
            )) })
        style.addSource(GeoJsonSource(PORTAL_SOURCE, FeatureCollection.fromFeatures(emptyList())))
        style.addLayer(SymbolLayer(PORTAL_LAYER, PORTAL_SOURCE).withProperties(PropertyFactory.iconImage("portal")))
    }

    /** Adds the site's building outlines and POIs to the content source. */
    private fun addSiteContent(style: Style, site: Site) {
        // add is false for a site already on the map, which ends the call; this keeps a second
        // ready event for one site from adding duplicates.
        if (!sitesOnMap.add(site.internalIdentifier)) return
        val source = style.getSourceAs<GeoJsonSource>(CONTENT_SOURCE) ?: return
        // Earlier sites' features are copied into the new list, since setGeoJson replaces the
        // whole collection.
        val features = ArrayList(source.featureCollection?.features().orEmpty())
        site.buildings.forEach { building ->
            val box = building.boundingBox
            // Corners run south-west, south-east, north-east, north-west and back to south-west,
            // since a GeoJSON ring must end at its first point.
            val ring = listOf(
                Point.fromLngLat(box.westLongitude, box.southLatitude), Point.fromLngLat(box.eastLongitude, box.southLatitude),
                Point.fromLngLat(box.eastLongitude, box.northLatitude), Point.fromLngLat(box.westLongitude, box.northLatitude),
                Point.fromLngLat(box.westLongitude, box.southLatitude)
            )
            features.add(Feature.fromGeometry(Polygon.fromLngLats(listOf(ring))).apply {
                addStringProperty("typeCode", OUTLINE_TYPE)
                addNumberProperty("bid", building.internalIdentifier)
                // Outlines carry INVALID_INTEGER as their level, so they are not tied to any
                // level.
                addNumberProperty("lvl", PositioningTypes.INVALID_INTEGER)
                addNumberProperty("sid", site.internalIdentifier)
            })
        }
        // POIs without a feature for this layer are skipped; the added name property feeds the
        // text of the POI and highlight layers.
        Pointr.getPointr()?.poiManager?.getPois(site)?.poiList?.forEach { poi ->
            poi.getMapboxFeature(POI_LAYER)?.let {
                it.addStringProperty("name", poi.name)
                features.add(it)
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    companion object {
        /**
         * Bounds set on the map in onCreateView's map callback; the minimum goes through
         * minimumZoomLevel, which starts at this default.
         */
        const val defaultMinimumZoomLevel = 15.0
        const val defaultMaximumZoomLevel = 22.0
        /**
         * Shared by all instances through the companion object.
         */
        @JvmStatic
        var flyOverAnimationDurationInSeconds = 3.0
        const val CONTENT_SOURCE = "source_content_ptr"
        const val OUTLINE_LAYER = "fill_building-outline_ptr"
        const val POI_LAYER = "symbol_pois_ptr"
        const val HIGHLIGHT_LAYER = "symbol_highlighted-poi_ptr"
        const val PATH_SOURCE = "source_path_ptr"
        const val PATH_LAYER = "path_default_ptr"
        const val USER_SOURCE = "source_user_location_ptr"
        const val USER_LAYER = "circle_user_location_ptr"
        const val PORTAL_SOURCE = "source_portal_ptr"
        const val PORTAL_LAYER = "symbol_portal_ptr"
        private const val OUTLINE_TYPE = "building-outline"
        private const val OUTLINE_COLOR = 0xFFB0BEC5.toInt()
        private const val USER_COLOR = 0xFF1565C0.toInt()
        /**
         * A style-spec version 8 document with no sources and no layers.
         */
        private const val EMPTY_STYLE = """{"version":8,"sources":{},"layers":[]}"""

        /** The layer of the selectable POIs, once a map has its style. */
        @get:JvmName("defaultLayerForSelectionProperty")
        var defaultLayerForSelection: SymbolLayer? = null

        /**
         * The property's getter is renamed on the JVM so that it does not clash with this
         * function's getDefaultLayerForSelection signature.
         */
        @JvmStatic
        fun getDefaultLayerForSelection(): SymbolLayer? = defaultLayerForSelection

        /** The camera's heading for a fly-over: toward the north-east. */
        @JvmStatic
        fun getFlyOverAnimationHeading(): Double = 45.0
    }
}
