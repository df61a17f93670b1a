package com.brabevel.core.map.models

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.*
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.Source
import com.brabevel.MapFocusControllerHolder
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.PointrExecutor
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * Symbol layer which displays icons and text for the features of a map source.
 */
class PTRMapSymbolLayer(override val identifier: String = UUID.randomUUID().toString()) : PTRMapLayer(identifier) {
    /**
     * The location of the icon relative to the icon's assigned anchor
     *
     */
    var iconAnchor = PTRMapLayerItemAnchorType.center
        set(value) {
        // The live layer is updated before the field. If setProperties throws, the field keeps its
        // old value.
        symbolLayer?.setProperties(iconAnchor(value.toString()))
        field = value
    }

    /**
     * Name of the image used for the icon, set as the layer's icon image property.
     */
    var iconImageIdentifier = ""
        set(value) {
        symbolLayer?.setProperties(iconImage(value))
        field = value
    }

    /**
     * If true, the icon will be visible even if it collides with other previously drawn symbols.
     */
    var iconAllowOverlap:Boolean = false
        set(value) {
        symbolLayer?.setProperties(iconAllowOverlap(value))
        field = value
    }

    /**
     * If true, other symbols can be visible even if they collide with the icon.
     */
    var iconIgnorePlacement: Boolean = false
        set(value) {
        symbolLayer?.setProperties(iconIgnorePlacement(value))
        field = value
    }

    /**
     * Offset distance of icon from its anchor. Positive values indicate right and down, while negative values indicate left and up.
     * Each component is multiplied by the value of iconSize to obtain the final offset in density-independent pixels
     */
    var iconOffset = arrayOf<Float>(0f, 0f)
        set(value) {
        symbolLayer?.setProperties(iconOffset(value))
        field = value
    }

    /**
     * Size of the additional area around the icon bounding box used for detecting symbol collisions.
     * If iconPadding is higher, another symbol will need more space to position itself if there is an overlap.
     * Higher padding decreases the amount of icons shown on screen.
     */
    var iconPadding = 2f
        set(value) {
            symbolLayer?.setProperties(iconPadding(value))
            field = value
        }

    /**
     * Scale factor for icon. The default size is 1:1
     */
    var iconSize = 1f
        set(value) {
            symbolLayer?.setProperties(iconSize(value))
            field = value
        }

    /**
     * Size of the additional area added to dimensions determined by iconImage, iconSize, and iconTextFit,
     * in clockwise order: top, right, bottom, left.
     */
    var iconTextFitPadding = arrayOf<Float>(0f, 0f, 0f, 0f)
        set(value) {
        symbolLayer?.setProperties(iconTextFitPadding(value))
        field = value
    }

    /**
     * Drawable for the icon.
     */
    var iconImage: Drawable? = null

    /**
     * The opacity at which the icon will be drawn
     */
    var iconOpacity:Float = 1f
        set(value) {
        symbolLayer?.setProperties(iconOpacity(value))
        field = value
    }

    /**
     * If true, text will display without their corresponding icons when the icon collides with other symbols and the text does not
     */
    var iconOptional:Boolean = false
        set(value) {
        symbolLayer?.setProperties(iconOptional(value))
        field = value
    }

    /**
     * Maximum width of text in ems (1em is the size specified via textSize). Text that needs more than this value to be drawn
     * will be wrapped into multiple lines.
     */
    var textMaxWidth = 10f
        set(value) {
            symbolLayer?.setProperties(textMaxWidth(value))
            field = value
        }

    /**
     * Style property with the name of the attribute that indicates the text that will be displayed.
     * This field is "name" by default.
     */
    var textField = "name"
        set(value) {
            // Wrapping the name in Expression.get makes the text come from the feature attribute
            // with that name, for example the "name" attribute, rather than from the literal
            // string.
            symbolLayer?.setProperties(textField(Expression.get(value)))
            field = value
        }

    /**
     * The color with which the text will be drawn.
     */
    var textColor: Int = Color.BLACK
        set(value) {
        symbolLayer?.setProperties(textColor(value))
        field = value
    }

    /**
     * Font size of the text.
     */
    var textSize = 16f
        set(value) {
        symbolLayer?.setProperties(textSize(value))
        field = value
    }

    /**
     * The location of the text relative to the icon's anchor.
     */
    var textAnchor = PTRMapLayerItemAnchorType.center
        set(value) {
        symbolLayer?.setProperties(textAnchor(value.toString()))
        field = value
    }

    /**
     * If true, the text will be visible even if it collides with other previously drawn symbols.
     */
    var textAllowOverlap = false
        set(value) {
            symbolLayer?.setProperties(textAllowOverlap(value))
            field = value
        }

    /**
     * Offset distance of text from its anchor. Positive values indicate right and down, while negative values indicate left and up.
     * Each component is multiplied by the value of textSize to obtain the final offset in ems.
     */
    var textOffset = arrayOf<Float>(0f, 0f)
        set(value) {
        symbolLayer?.setProperties(textOffset(value))
        field = value
    }

    /**
     * Size of the additional area around the text bounding box used for detecting symbol collisions.
     * If textPadding is higher, another symbol will need more space to position itself if there is an overlap.
     */
    var textPadding = 2f
        set(value) {
            symbolLayer?.setProperties(textPadding(value))
            field = value
        }

    /**
     * If true, icons will display without their corresponding text when the text collides with other symbols and the icon does not
     */
    var textOptional = false
        set(value) {
            symbolLayer?.setProperties(textOptional(value))
            field = value
        }

    /**
     * If true, other symbols can be visible even if they collide with the text.
     */
    var textIgnorePlacement = false
        set(value) {
            symbolLayer?.setProperties(textIgnorePlacement(value))
            field = value
        }

    /**
     * The opacity at which the text will be drawn
     */
    var textOpacity = 1f
        set(value) {
            symbolLayer?.setProperties(textOpacity(value))
            field = value
        }

    /**
     * The maximum level a layer should be shown
     *
     */ 
    override var maxZoom = PTRMapFragment.defaultMaximumZoomLevel.toFloat()
        set(value) {
            symbolLayer?.maxZoom = value
            field = value
        }

    /**
     * The minimum level a layer should be shown
     */
    override var minZoom = PTRMapFragment.defaultMinimumZoomLevel.toFloat()
        set(value) {
            symbolLayer?.minZoom = value
            field = value
        }

    /**
     * Stays null until getMapboxLayer runs. Until then every setter only stores its field,
     * including the calls made by applyDefaultStyle from init, and the stored values are applied
     * when the layer is built.
     */
    private var symbolLayer: SymbolLayer? = null

    /**
     * Building the default style needs the main thread. When constructed elsewhere, the
     * constructor blocks in get() until the main thread has run applyDefaultStyle. Any exception
     * thrown there resurfaces from get() wrapped in an ExecutionException.
     */
    init {
        // The default style is read on the main thread
        if (PointrExecutor.isUiThread()) {
            applyDefaultStyle()
        } else {
            val callable = Callable<Unit> {
                applyDefaultStyle()
            }
            val futureCallable = FutureTask<Unit>(callable)
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(futureCallable)
            // This call runs on the constructing thread while applyDefaultStyle runs on the main
            // thread, so both wait until the style has been applied.
            futureCallable.get()
        }
    }

    internal override fun getMapboxLayer(source: Source): Layer {
        // The layer is built once and reused. Later calls return the same instance and ignore the
        // source argument.
        symbolLayer ?: run {
            // Every styled property must be listed here as well as in its setter, or a value set
            // before the layer exists is never applied.
            symbolLayer = SymbolLayer(internalIdentifier, source.id).withProperties(
                        iconAllowOverlap(iconAllowOverlap),
                        iconAnchor(iconAnchor.toString()),
                        iconIgnorePlacement(iconIgnorePlacement),
                        iconImage(iconImageIdentifier),
                        iconOffset(iconOffset),
                        iconOptional(iconOptional),
                        iconPadding(iconPadding),
                        iconSize(iconSize),
                        iconTextFitPadding(iconTextFitPadding),
                        iconOpacity(iconOpacity),
                        textMaxWidth(textMaxWidth),
                        textColor(textColor),
                        textSize(textSize),
                        textAnchor(textAnchor.toString()),
                        textAllowOverlap(textAllowOverlap),
                        textOffset(textOffset),
                        textOptional(textOptional),
                        textPadding(textPadding),
                        textOpacity(textOpacity),
                        textIgnorePlacement(textIgnorePlacement),
                        textField(Expression.get(this.textField)))
            // Zoom range is not a layout or paint property, so it is assigned on the layer after
            // it is built.
            symbolLayer?.apply {
                maxZoom = this@PTRMapSymbolLayer.maxZoom
                minZoom = this@PTRMapSymbolLayer.minZoom
            }
        }
        return symbolLayer!!
    }

    /**
     * Filters the layer to the building and level of the given level.
     */
    internal override fun updateLevel(level: Level?) {
        // Does nothing before the layer is built. A null level or a level without a building
        // filters on INVALID_INTEGER instead.
        symbolLayer?.let {
            val buildings = listOf<Int>(level?.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)
            val mapFocusController = MapFocusControllerHolder.mapFocusController
            // Expression.all keeps only features that match both the building filter and the level
            // filter.
            it.setFilter(Expression.all(mapFocusController.buildBuildingFilter(buildings), mapFocusController.buildLevelFilter(level?.index ?: PositioningTypes.INVALID_INTEGER)))
        }
    }

    /**
     * Takes the text colour of the map's default selection layer, or black without one.
     */
    internal fun usesDefaultTextColor() {
        textColor = PTRMapFragment.defaultLayerForSelection?.textColor?.colorInt ?: Color.BLACK
    }

    /**
     * Copies the style of the map's default selection layer.
     */
    private fun applyDefaultStyle() {
        // Each value falls back to the literal default when there is no default selection layer or
        // the property is null. A value of another type throws ClassCastException.
        iconAllowOverlap = PTRMapFragment.defaultLayerForSelection?.iconAllowOverlap?.value ?: false
        // The renderer's anchor name, such as "top-left", picks the constant. Any other string
        // throws NoSuchElementException.
        iconAnchor = PTRMapLayerItemAnchorType.fromValue(PTRMapFragment.defaultLayerForSelection?.iconAnchor?.value ?: "center")
        iconIgnorePlacement = PTRMapFragment.defaultLayerForSelection?.iconIgnorePlacement?.value ?: false
        iconImageIdentifier = PTRMapFragment.defaultLayerForSelection?.iconImage?.value ?: ""
        iconOffset = (PTRMapFragment.defaultLayerForSelection?.iconOffset?.value ?: arrayOf(0f,0f))
        iconOptional = PTRMapFragment.defaultLayerForSelection?.iconOptional?.value ?: false
        iconPadding = PTRMapFragment.defaultLayerForSelection?.iconPadding?.value ?: 2f
        iconSize = PTRMapFragment.defaultLayerForSelection?.iconSize?.value ?: 1f
        iconTextFitPadding = PTRMapFragment.defaultLayerForSelection?.iconTextFitPadding?.value ?: arrayOf(0f,0f, 0f, 0f)
        textMaxWidth = PTRMapFragment.defaultLayerForSelection?.textMaxWidth?.value ?: 10f
        // Color is read through colorInt rather than value, because textColor holds an Int.
        textColor = PTRMapFragment.defaultLayerForSelection?.textColor?.colorInt ?: Color.BLACK
        textSize = PTRMapFragment.defaultLayerForSelection?.textSize?.value ?: 16f
        textAnchor = PTRMapLayerItemAnchorType.fromValue(PTRMapFragment.defaultLayerForSelection?.textAnchor?.value ?: "center")
        textAllowOverlap = PTRMapFragment.defaultLayerForSelection?.textAllowOverlap?.value ?: false
        textOffset = PTRMapFragment.defaultLayerForSelection?.textOffset?.value ?: arrayOf(0f,0f)
        textOptional = PTRMapFragment.defaultLayerForSelection?.textOptional?.value ?: false
        textPadding = PTRMapFragment.defaultLayerForSelection?.textPadding?.value ?: 2f
        textIgnorePlacement = PTRMapFragment.defaultLayerForSelection?.textIgnorePlacement?.value ?: false
        maxZoom = PTRMapFragment.defaultLayerForSelection?.maxZoom ?: PTRMapFragment.defaultMaximumZoomLevel.toFloat()
        // iconOpacity, textOpacity and textField are not copied here, so they keep their
        // initializer values.
        minZoom = PTRMapFragment.defaultLayerForSelection?.minZoom ?: PTRMapFragment.defaultMinimumZoomLevel.toFloat()
    }

    /**
     * Anchor types for symbol icons and text.
     */
    enum class PTRMapLayerItemAnchorType {
        /**
         * Setters and getMapboxLayer send toString to the layer: the renderer's anchor name, such
         * as "top-left" for topLeft.
         */
        center, left, right, top, bottom, topLeft, topRight, bottomLeft, bottomRight;

        override fun toString() = name.replace(Regex("[A-Z]")) { "-" + it.value.lowercase() }

        companion object {
            fun fromValue(value: String) = values().first { it.toString() == value }
        }
    }
}
