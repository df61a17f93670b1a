/*
 * Builds a Mapbox map whose style holds the sources and layers the map fragment expects, and sets
 * its selection layer as the fragment's default. The constructor requires getMapAsync to deliver
 * the map before it returns, because the map is read straight away and the constructor throws
 * otherwise. Helpers read a GeoJSON source's features and apply a layer's filter to them. The
 * companion idles the main looper and looks up levels in the loaded site.
 */
package com.brabevel

import android.graphics.Color
import android.os.Looper
import com.brabevel.core.TestSdk
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A stand-in map whose style holds what the map's style gives custom layers and annotations: the
 * selection layer (the fragment's default layer for selection), the custom features' source and
 * the default annotations' layer and source.
 */
class TestMap {
    val mapView = MapView(RuntimeEnvironment.getApplication())
    val map: MapboxMap
    /**
     * Throws until the style set in init has loaded.
     */
    val style: Style get() = map.style!!

    init {
        idle()
        var ready: MapboxMap? = null
        mapView.getMapAsync { ready = it }
        // By now the callback must have set ready; if delivery were deferred, the !! here would
        // throw.
        map = ready!!
        map.setStyle(Style.Builder().fromUri("asset://campus.json")) { style ->
            style.addSource(GeoJsonSource("source_selected_ptr"))
            style.addSource(GeoJsonSource("source_custom_features_ptr"))
            style.addSource(GeoJsonSource("source_annotations_ptr"))
            val selection = SymbolLayer("symbol_selected_ptr", "source_selected_ptr").withProperties(
                PropertyFactory.iconImage("selected-pin"),
                PropertyFactory.iconAnchor("bottom-right"),
                PropertyFactory.iconSize(1.5f),
                PropertyFactory.textAnchor("top"),
                PropertyFactory.textColor(Color.DKGRAY)
            )
            style.addLayer(selection)
            style.addLayer(SymbolLayer("symbol_annotations_ptr", "source_annotations_ptr"))
            // Set on the fragment class rather than on an instance, so it holds for fragments used
            // after this map is built.
            PTRMapFragment.defaultLayerForSelection = selection
        }
    }

    /** The ids ("fid") of the source's features that the layer's filter lets through. */
    fun shown(layerId: String, sourceId: String): List<String> {
        // Throws if the layer is missing or has no filter. Each feature's properties are matched
        // as a map, so a feature without properties also throws.
        val filter = style.getLayer(layerId)!!.filter!!
        return features(sourceId).filter { filter.matches(it.properties()!!.asMap()) }.map { it.getStringProperty("fid") }
    }

    fun features(sourceId: String): List<com.mapbox.geojson.Feature> =
        (style.getSource(sourceId) as GeoJsonSource).featureCollection.features()!!

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Needs a started SDK so that site 1 exists; throws NoSuchElementException if the building
         * or the level index is absent.
         */
        fun level(building: Int, index: Int): Level =
            TestSdk.site().buildings.first { it.internalIdentifier == building }.levels.first { it.index == index }
    }
}
