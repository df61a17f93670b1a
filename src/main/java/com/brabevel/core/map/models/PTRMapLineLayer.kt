/*
 * Describes a line overlay and lazily builds the matching Mapbox LineLayer. Colour, offset,
 * opacity, width and zoom bounds live in fields. Each setter writes to the Mapbox layer when it
 * exists and always stores the value, so getMapboxLayer can apply the latest settings when it
 * creates the layer. The created layer is cached, and updateLevel only changes its filter after
 * that creation.
 */
package com.brabevel.core.map.models

import android.graphics.Color
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.MapFocusController
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.UUID

class PTRMapLineLayer(identifier: String = UUID.randomUUID().toString()) : PTRMapLayer(identifier) {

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

    var lineColor = Color.BLUE
        set(value) {
            layer?.setProperties(PropertyFactory.lineColor(value))
            field = value
        }

    /**
     * Offset shifts the line sideways from its geometry, and 0 draws it on the geometry itself.
     */
    var lineOffset = 0f
        set(value) {
            layer?.setProperties(PropertyFactory.lineOffset(value))
            field = value
        }

    var lineOpacity = 1f
        set(value) {
            layer?.setProperties(PropertyFactory.lineOpacity(value))
            field = value
        }

    var lineWidth = 1f
        set(value) {
            layer?.setProperties(PropertyFactory.lineWidth(value))
            field = value
        }

    private var layer: LineLayer? = null

    override fun getMapboxLayer(source: Source): Layer {
        // The first call creates and caches the LineLayer with the four stored line properties.
        // Later calls return that same instance whatever source is passed.
        return layer ?: LineLayer(internalIdentifier, source.id)
            .withProperties(
                PropertyFactory.lineColor(lineColor),
                PropertyFactory.lineOffset(lineOffset),
                PropertyFactory.lineOpacity(lineOpacity),
                PropertyFactory.lineWidth(lineWidth)
            ).apply {
                layer = this
                maxZoom = this@PTRMapLineLayer.maxZoom
                // Both zoom bounds are copied onto the new layer here because withProperties only
                // sets the four line values.
                layer?.minZoom = this@PTRMapLineLayer.minZoom
            }
    }

    /**
     * The building and level filters are combined with Expression.all, so a feature must pass both
     * to be drawn.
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
