/*
 * Describes a polygon fill on the map and lazily builds the matching Mapbox FillLayer. Colour,
 * opacity and zoom settings are kept in fields. Each setter pushes its new value to the Mapbox
 * layer once that layer exists, and getMapboxLayer applies all stored values when it first creates
 * the layer. updateLevel narrows the drawn features to one building and level, so it only takes
 * effect after getMapboxLayer has run.
 */
package com.brabevel.core.map.models

import android.graphics.Color
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.MapFocusController
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.UUID

class PTRMapFillLayer(identifier: String = UUID.randomUUID().toString()) : PTRMapLayer(identifier) {

    override val identifier: String = identifier

    /**
     * Setting this before the Mapbox layer exists only stores the value, and getMapboxLayer copies
     * it onto the layer when it creates it.
     */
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

    var fillColor = Color.BLUE
        set(value) {
            layer?.setProperties(PropertyFactory.fillColor(value))
            field = value
        }

    var opacity = 1.0f
        set(value) {
            layer?.setProperties(PropertyFactory.fillOpacity(value))
            field = value
        }

    var fillOutlineColor = Color.BLUE
        set(value) {
            layer?.setProperties(PropertyFactory.fillOutlineColor(value))
            field = value
        }

    private var layer: FillLayer? = null

    override fun getMapboxLayer(source: Source): Layer {
        // The first call builds and caches the layer under the session-prefixed internal ID. Later
        // calls return the cached instance and do not use source.
        return layer ?: FillLayer(internalIdentifier, source.id)
            .withProperties(
                PropertyFactory.fillColor(fillColor),
                PropertyFactory.fillOpacity(opacity),
                PropertyFactory.fillOutlineColor(fillOutlineColor)
            ).apply {
                layer = this
                // Inside apply, this assigns the FillLayer's own maxZoom, not this class's
                // property.
                maxZoom = this@PTRMapFillLayer.maxZoom
                layer?.minZoom = this@PTRMapFillLayer.minZoom
            }
    }

    override fun updateLevel(level: Level?) {
        this.layer?.setFilter(
            Expression.all(
                MapFocusController.buildBuildingFilter(listOf(level?.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)),
                MapFocusController.buildLevelFilter(level?.index ?: PositioningTypes.INVALID_INTEGER)
            )
        )
    }
}
