/*
 * Wraps a Mapbox FillExtrusionLayer and keeps its style values in plain fields until
 * getMapboxLayer creates the real layer. After that, each setter also pushes its value to the live
 * layer. updateLevel then filters the layer to one building and level. The Mapbox layer is created
 * once and reused, so getMapboxLayer must run before updateLevel for a filter to take effect.
 */
package com.brabevel.core.map.models

import android.graphics.Color
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.LevelFilterExpressions
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.UUID

/**
 * PTRMapFillExtrusionLayer extends [PTRMapLayer], and supplies additional look & feel properties such as
 * fillExtrusionColor, fillExtrusionHeight, etc. for extruded fills.
 *
 * @constructor
 *
 * @param identifier A String that serves as an identifier for this layer.
 */
class PTRMapFillExtrusionLayer(identifier: String = UUID.randomUUID().toString()) :
    PTRMapLayer(identifier) {

    /**
     * Overrides the base identifier with the constructor argument, which defaults to a random UUID
     * string.
     */
    override val identifier = identifier
    /**
     * Stays null until the first getMapboxLayer call; until then, the setters and updateLevel do
     * nothing on the map.
     */
    private var fillExtrusionLayer: FillExtrusionLayer? = null

    /**
     * Each setter updates the live layer, if there is one, before storing the value, so later
     * changes reach the map without rebuilding the layer.
     */
    var fillExtrusionBase = 0f
        set(value) {
            fillExtrusionLayer?.setProperties(PropertyFactory.fillExtrusionBase(value))
            field = value
        }

    var fillExtrusionColor = Color.BLUE
        set(value) {
            fillExtrusionLayer?.setProperties(PropertyFactory.fillExtrusionColor(value))
            field = value
        }

    /**
     * Defaults used when the layer is built: height 2.5, base 0, opacity 0.7 and blue.
     */
    var fillExtrusionHeight = 2.5f
        set(value) {
            fillExtrusionLayer?.setProperties(PropertyFactory.fillExtrusionHeight(value))
            field = value
        }

    var fillExtrusionOpacity = 0.7f
        set(value) {
            fillExtrusionLayer?.setProperties(PropertyFactory.fillExtrusionOpacity(value))
            field = value
        }

    /**
     * The zoom range starts from PTRMapFragment's default limits and is copied onto the layer when
     * it is created.
     */
    override var maxZoom: Float = PTRMapFragment.defaultMaximumZoomLevel.toFloat()
        set(value) {
            fillExtrusionLayer?.setMaxZoom(value)
            field = value
        }
    override var minZoom: Float = PTRMapFragment.defaultMinimumZoomLevel.toFloat()
        set(value) {
            fillExtrusionLayer?.setMinZoom(value)
            field = value
        }

    /**
     * Builds the layer on the first call from the current field values and the source's id. Later
     * calls return that same instance, and the source they pass is ignored.
     */
    internal override fun getMapboxLayer(source: Source): Layer {
        return fillExtrusionLayer ?: run {
            fillExtrusionLayer = FillExtrusionLayer(internalIdentifier, source.id).withProperties(
                PropertyFactory.fillExtrusionColor(fillExtrusionColor),
                PropertyFactory.fillExtrusionBase(fillExtrusionBase),
                PropertyFactory.fillExtrusionHeight(fillExtrusionHeight),
                PropertyFactory.fillExtrusionOpacity(fillExtrusionOpacity)
            ).apply {
                // The this@ label reads the wrapper's zoom values; inside apply, a plain maxZoom
                // would resolve to the Mapbox layer's own getter.
                setMaxZoom(this@PTRMapFillExtrusionLayer.maxZoom)
                setMinZoom(this@PTRMapFillExtrusionLayer.minZoom)
            }

            fillExtrusionLayer!!
        }
    }

    /**
     * Filters to features that match both the level's building and its index. A null level or
     * building uses PositioningTypes.INVALID_INTEGER instead. If the layer has not been created
     * yet, the call is dropped, and the new layer has no filter until this runs again.
     */
    internal override fun updateLevel(level: Level?) {
        fillExtrusionLayer?.setFilter(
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
