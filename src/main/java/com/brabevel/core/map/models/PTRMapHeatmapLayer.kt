/*
 * Describes a heatmap on the map and lazily builds the matching Mapbox HeatmapLayer. Colour,
 * opacity, radius, weight and intensity are kept in fields with defaults, and each setter forwards
 * a change to the Mapbox layer only once that layer exists. getMapboxLayer creates the layer with
 * every stored value on first use and caches it, so settings made earlier are not lost.
 * updateLevel filters features by building and level index and does nothing until the layer has
 * been created.
 */
package com.brabevel.core.map.models

import android.graphics.Color
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.MapFocusController
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.UUID

class PTRMapHeatmapLayer (identifier: String = UUID.randomUUID().toString()) : PTRMapLayer(identifier) {

    override val identifier: String = identifier

    override var maxZoom = PTRMapFragment.defaultMaximumZoomLevel.toFloat()
        set(value) {
            layer?.maxZoom = value
            field = value
        }

    override var minZoom = PTRMapFragment.defaultMinimumZoomLevel.toFloat()
        set(value) {
            layer?.minZoom = value
            field = value
        }

    var heatmapColor = Color.RED
        set(value) {
            layer?.setProperties(PropertyFactory.heatmapColor(value))
            field = value
        }

    var heatmapOpacity = 1.0f
        set(value) {
            layer?.setProperties(PropertyFactory.heatmapOpacity(value))
            field = value
        }

    /**
     * The default radius is 2. As with the other setters, a change reaches the map only after
     * getMapboxLayer has created the layer.
     */
    var heatmapRadius = 2.0f
        set(value) {
            layer?.setProperties(PropertyFactory.heatmapRadius(value))
            field = value
        }

    var heatmapWeight = 1.0f
        set(value) {
            layer?.setProperties(PropertyFactory.heatmapWeight(value))
            field = value
        }

    var heatmapIntensity = 1.0f
        set(value) {
            layer?.setProperties(PropertyFactory.heatmapIntensity(value))
            field = value
        }

    private var layer: HeatmapLayer? = null

    override fun getMapboxLayer(source: Source): Layer {
        // Returns the cached layer if there is one. Otherwise it builds the layer with all five
        // heatmap properties and caches it, so the source argument only matters on the first call.
        return layer ?: HeatmapLayer(internalIdentifier, source.id)
            .withProperties(
                PropertyFactory.heatmapColor(heatmapColor),
                PropertyFactory.heatmapOpacity(heatmapOpacity),
                PropertyFactory.heatmapRadius(heatmapRadius),
                PropertyFactory.heatmapWeight(heatmapWeight),
                PropertyFactory.heatmapIntensity(heatmapIntensity)
            ).apply {
                layer = this
                maxZoom = this@PTRMapHeatmapLayer.maxZoom
                layer?.minZoom = this@PTRMapHeatmapLayer.minZoom
            }
    }

    /**
     * A null level, or one without a building, falls back to PositioningTypes.INVALID_INTEGER for
     * the missing part of the filter.
     */
    override fun updateLevel(level: Level?) {
        this.layer?.setFilter(
            Expression.all(
                MapFocusController.buildBuildingFilter(listOf(level?.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)),
                MapFocusController.buildLevelFilter(level?.index ?: PositioningTypes.INVALID_INTEGER)
            )
        )
    }
}
