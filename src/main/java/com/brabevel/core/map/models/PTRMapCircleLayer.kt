package com.brabevel.core.map.models

import android.graphics.Color
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.LevelFilterExpressions
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.UUID

/**
 * PTRMapCircleLayer extends [PTRMapLayer], and supplies additional look & feel properties such as
 * circleColor, circleRadius, etc. for circles.
 *
 * @constructor
 *
 * @param identifier A String that serves as an identifier for this layer.
 */
class PTRMapCircleLayer(identifier: String = UUID.randomUUID().toString()) :
    PTRMapLayer(identifier) {

    /**
     * The default identifier is a random UUID, so every unnamed instance is distinct.
     */
    override val identifier = identifier
    /**
     * Stays null until the first getMapboxLayer call. Setters used before then only store their
     * value, which is applied when the layer is built.
     */
    private var circleLayer: CircleLayer? = null

    /**
     * An Int color value that represents the color of the circle.
     */
    var circleColor = Color.BLUE
        set(value) {
            // Pushes the value to a layer that already exists, then stores it so a layer built
            // later starts with it.
            circleLayer?.setProperties(PropertyFactory.circleColor(value))
            field = value
        }

    /**
     * A Float value that represents the opacity of the circle.
     */
    var circleOpacity = 1f
        set(value) {
            circleLayer?.setProperties(PropertyFactory.circleOpacity(value))
            field = value
        }

    /**
     * A Float value that represents the radius of the circle.
     */
    var circleRadius = 2f
        set(value) {
            circleLayer?.setProperties(PropertyFactory.circleRadius(value))
            field = value
        }

    /**
     * An Int color value that represents the color of the circle's stroke.
     */
    var circleStrokeColor = Color.BLUE
        set(value) {
            circleLayer?.setProperties(PropertyFactory.circleStrokeColor(value))
            field = value
        }

    /**
     * A Float value that represents the opacity of the circle's stroke.
     */
    var circleStrokeOpacity = 1f
        set(value) {
            circleLayer?.setProperties(PropertyFactory.circleStrokeOpacity(value))
            field = value
        }

    /**
     * A Float value that represents the width of the circle's stroke.
     */
    var circleStrokeWidth = 0f
        set(value) {
            circleLayer?.setProperties(PropertyFactory.circleStrokeWidth(value))
            field = value
        }

    /**
     * Zoom bounds are kept here so values set before the layer exists are applied at creation.
     */
    override var maxZoom: Float = PTRMapFragment.defaultMaximumZoomLevel.toFloat()
        set(value) {
            circleLayer?.setMaxZoom(value)
            field = value
        }
    override var minZoom: Float = PTRMapFragment.defaultMinimumZoomLevel.toFloat()
        set(value) {
            circleLayer?.setMinZoom(value)
            field = value
        }

    /**
     * Builds the layer once and caches it. Later calls return that same layer, and their source
     * argument is ignored.
     */
    internal override fun getMapboxLayer(source: Source): Layer {
        return circleLayer ?: run {
            circleLayer = CircleLayer(internalIdentifier, source.id).withProperties(
                PropertyFactory.circleColor(circleColor),
                PropertyFactory.circleOpacity(circleOpacity),
                PropertyFactory.circleRadius(circleRadius),
                PropertyFactory.circleStrokeColor(circleStrokeColor),
                PropertyFactory.circleStrokeOpacity(circleStrokeOpacity),
                PropertyFactory.circleStrokeWidth(circleStrokeWidth)
            ).apply {
                // The labels are required because inside apply, a bare maxZoom or minZoom would
                // resolve to the CircleLayer's own zoom getters.
                setMaxZoom(this@PTRMapCircleLayer.maxZoom)
                setMinZoom(this@PTRMapCircleLayer.minZoom)
            }

            // Assigned just above, so it is not null here.
            circleLayer!!
        }
    }

    /**
     * Has no effect until the layer has been built, and the filter is not recorded for later
     * creation.
     */
    internal override fun updateLevel(level: Level?) {
        // Both filters must match. A null level, building or index becomes INVALID_INTEGER, so a
        // filter is still set.
        circleLayer?.setFilter(
            Expression.all(
                LevelFilterExpressions.buildBuildingFilter(
                    listOf(
                        level?.building?.internalIdentifier
                            ?: PositioningTypes.INVALID_INTEGER
                    )
                ),
                LevelFilterExpressions.buildLevelFilter(level?.index ?: PositioningTypes.INVALID_INTEGER)
            )
        )
    }
}
