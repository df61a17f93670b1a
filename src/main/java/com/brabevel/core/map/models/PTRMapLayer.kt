/*
 * Base for the custom overlay layers, whose subclasses hold styling and zoom settings, turn them
 * into a Mapbox Layer and filter it by floor level. The companion builds internal layer IDs from a
 * random prefix, created once when the class is loaded. It then uses that prefix to tell these
 * layers apart from other layers in the map style.
 */
package com.brabevel.core.map.models

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import java.util.UUID

abstract class PTRMapLayer(identifier: String = UUID.randomUUID().toString()) {

    open val identifier = identifier

    open var minZoom = PTRMapFragment.defaultMinimumZoomLevel.toFloat()

    open var maxZoom = PTRMapFragment.defaultMaximumZoomLevel.toFloat()

    var isVisible = true

    /**
     * This is lazy so that the subclass's overriding identifier is read after construction,
     * because during the base constructor the override's backing field is still null.
     */
    internal val internalIdentifier by lazy { getInternalID(this.identifier)}

    internal val sourceId by lazy { "source_${this.identifier}_ptr"}

    internal val features = ArrayList<Feature>()

    internal abstract fun getMapboxLayer(source: Source): Layer
    internal abstract fun updateLevel(level: Level?)

    companion object {
        // unique session identifier used to prevent identifier conflation between default Mapbox drawn layers and custom drawn layers
        private val sessionPrefix = UUID.randomUUID().toString()

        // For the identifier "entrance" this yields "<prefix>_entrance_ptr", and
        // isCustomDrawingLayer relies on the prefix coming first.
        internal fun getInternalID(identifier: String): String {
            return "${sessionPrefix}_${identifier}_ptr"
        }

        // sourceId is read through a smart cast to each listed concrete layer type, and any other
        // layer type yields an empty string.
        internal fun getLayerSourceId(layer: Layer): String {
            return when (layer) {
                is SymbolLayer -> {
                    layer.sourceId
                }
                is FillLayer -> {
                    layer.sourceId
                }
                is FillExtrusionLayer -> {
                    layer.sourceId
                }
                is CircleLayer -> {
                    layer.sourceId
                }
                is LineLayer -> {
                    layer.sourceId
                }
                is HeatmapLayer -> {
                    layer.sourceId
                }
                else -> {
                    ""
                }
            }
        }

        internal fun isCustomDrawingLayer(layer: Layer): Boolean {
            return layer.id.startsWith(sessionPrefix)
        }
    }
}
