/*
 * Manages two kinds of map annotation: GeoJSON features grouped into per-layer symbol sources on a
 * Mapbox style, and view-based markers handled by a MarkerViewManager. featuresBySource keeps the
 * features already pushed into each source, so later additions append to them instead of replacing
 * them. Style changes are posted to the UI thread through the executor. Marker views reach the map
 * only after initMarkerViewManager's async callback has created the view manager. The companion
 * exposes the feature map and source removal to helpers outside the class.
 */
package com.brabevel

import android.graphics.drawable.Drawable
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.helpers.PTRHashMap
import com.brabevel.core.map.helpers.PTRHashSet
import com.brabevel.core.map.models.PTRMapLayer
import com.brabevel.core.map.models.PTRMapMarker
import com.brabevel.core.map.models.PTRMapViewAnnotationLayer
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.PointrExecutor

class MapAnnotationManager {

    // Map<SourceId,Features>
    private val featuresBySource: PTRHashMap<String, ArrayList<Feature>> = PTRHashMap()

    /**
     * Used to post style and source changes onto the UI thread.
     */
    private val executor: PointrExecutor =
        PointrExecutor(MapAnnotationManager::class.java.toString())
    /**
     * Stays null until the getMapAsync callback in initMarkerViewManager runs, and destroy sets it
     * back to null. While it is null, addMarker and removeMarker update only the local set.
     */
    private var markerViewManager: MarkerViewManager? = null
    /**
     * Tracks every added marker so that level and zoom changes can be applied to all of them.
     */
    private val markers: PTRHashSet<PTRMapMarker> = PTRHashSet()

    fun removeMarker(ptrMapMarker: PTRMapMarker) {
        markers.remove(ptrMapMarker)
        markerViewManager?.removeMarker(ptrMapMarker.markerView)
    }

    /**
     * The default annotation source is never removed. For any other id, every layer that draws
     * from the source is removed first, so the source is no longer in use when removeSource runs.
     * Failures are only logged.
     */
    private fun removeAnnotationSource(style: Style, sourceId: String) {
        if (sourceId == "source_annotations_ptr") {
            Plog.i("Default layer and source for annotations cannot be removed")
            return
        }

        executor.runOnUiThread {
            style.layers
                .filter { PTRMapLayer.getLayerSourceId(it) == sourceId }
                .forEach { layer ->
                    if (!style.removeLayer(layer)) {
                        Plog.w("Unable remove layer: ${layer.id}")
                    }
                }
            if (!style.removeSource(sourceId)) {
                Plog.w("Unable to remove source: $sourceId")
            }
        }
    }

    /**
     * Ids are derived from the layer: null uses "source_annotations_ptr"/"symbol_annotations_ptr",
     * and identifier "poi" gives "source_poi_ptr"/"symbol_poi_ptr". completion receives (true,
     * source id) on success or (false, reason) on failure.
     */
    fun addAnnotations(
        mapView: MapView,
        markers: List<PTRMapViewMarker>,
        layer: PTRMapViewAnnotationLayer?,
        level: Level?,
        completion: (Boolean, String) -> Unit
    ) {
        executor.runOnUiThread {
            mapView.getMapAsync { map ->
                try {
                    val style = map.style ?: run {
                        completion.invoke(false, "map style not available")
                        return@getMapAsync
                    }
                    // The default selection layer supplies the styling that new layers copy, so
                    // without it nothing is added.
                    val defaultLayer: SymbolLayer =
                        PTRMapFragment.getDefaultLayerForSelection() ?: kotlin.run {
                            completion.invoke(false, "default layer not available")
                            return@getMapAsync
                        }
                    val sourceId: String =
                        layer?.let { "source_" + it.identifier + "_ptr" } ?: "source_annotations_ptr"
                    val layerId: String =
                        layer?.let { "symbol_" + it.identifier + "_ptr" } ?: "symbol_annotations_ptr"

                    // If a layer of another type already uses this id, the cast throws, and the
                    // catch below reports that as a failure.
                    val layerExists: Boolean = (style.getLayer(layerId) as SymbolLayer?) != null
                    if (layerExists) {
                        val annotationsSource: GeoJsonSource? =
                            style.getSource(sourceId) as GeoJsonSource?
                        annotationsSource?.let { annotationSource: GeoJsonSource ->
                            if (layer == null) {
                                // Default layer - set visibility property
                                defaultLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                            }
                            // New features are appended to the cached list and the whole list is
                            // written back. For example, 3 cached features plus 2 new ones set all
                            // 5 on the source.
                            val sourceFeatures: ArrayList<Feature> =
                                featuresBySource[sourceId] ?: ArrayList()
                            val features = ArrayList<Feature>()
                            // Markers whose getMapboxFeature returns null are skipped.
                            markers.forEach { marker: PTRMapViewMarker ->
                                marker.getMapboxFeature(layerId)?.also { feature -> features.add(feature) }
                            }
                            sourceFeatures.addAll(features)

                            featuresBySource[sourceId] = sourceFeatures
                            annotationSource.setGeoJson(FeatureCollection.fromFeatures(sourceFeatures))

                            completion.invoke(true, annotationSource.id)
                        } ?: run {
                            // The layer exists but its source is missing or not GeoJSON, so no
                            // features are cached.
                            completion.invoke(false, "source with id $sourceId is not available")
                        }
                    } else {
                        // With no layer given, only an existing default layer can be extended.
                        // When it does not exist yet, nothing is created here and the call fails.
                        layer ?: run {
                            completion.invoke(false, "layer with id $layerId is not available")
                            return@getMapAsync
                        }

                        val symbolLayer = SymbolLayer(layerId, sourceId)

                        // Any marker that asks for overlap wins over those that refuse it. [null,
                        // false, true] gives true, [null, false] gives false, and an empty or
                        // all-null list gives null, which keeps the default layer's setting.
                        val allowsOverlap: Boolean? = when {
                            markers.any { it.shouldAllowOverlap == true } -> true
                            markers.any { it.shouldAllowOverlap == false } -> false
                            else -> null
                        }
                        val styledLayer = applySymbolProperties(style, defaultLayer, symbolLayer, allowsOverlap, layer.identifier, layer.icon, layer.color, layer.text)

                        // A missing level or building puts INVALID_INTEGER into the filter in its
                        // place.
                        val buildingId: Int = level?.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER
                        val buildingFilter = LevelFilterExpressions.buildBuildingFilter(listOf(buildingId))
                        val levelFilter = LevelFilterExpressions.buildLevelFilter(level?.index ?: PositioningTypes.INVALID_INTEGER)
                        // A feature is drawn only when it passes both the building filter and the
                        // level filter.
                        styledLayer.filter = Expression.all(buildingFilter, levelFilter)
                        style.addLayer(styledLayer)

                        // Any features cached under this source id are carried into the new source
                        // as well.
                        val sourceFeatures: ArrayList<Feature> =
                            featuresBySource[sourceId] ?: ArrayList()
                        val features = ArrayList<Feature>()
                        markers.forEach { marker: PTRMapViewMarker ->
                            marker.getMapboxFeature(layerId)?.also { feature -> features.add(feature) }
                        }
                        sourceFeatures.addAll(features)

                        featuresBySource[sourceId] = sourceFeatures

                        val source = GeoJsonSource(sourceId, FeatureCollection.fromFeatures(sourceFeatures))

                        style.addSource(source)
                        completion.invoke(true, sourceId)
                    }
                } catch (e: Exception) {
                    Plog.e("Error while adding annotation: ${e.localizedMessage}")
                    completion.invoke(false, e.message ?: "exception")
                }
            }
        }
    }

    /**
     * Only the first call that reaches the map callback creates a view manager, so later calls
     * keep the existing one.
     */
    fun initMarkerViewManager(mapView: MapView) {
        mapView.getMapAsync { map ->
            if (markerViewManager == null) {
                markerViewManager = MarkerViewManager(mapView, map)
            }
        }
    }

    /**
     * Removing first keeps a re-added marker from appearing twice in the view manager or the set.
     */
    fun addMarker(ptrMapMarker: PTRMapMarker) {
        removeMarker(ptrMapMarker)
        markerViewManager?.addMarker(ptrMapMarker.markerView)
        markers.add(ptrMapMarker)
    }

    fun showMarkersForLevel(level: Level) {
        // The action object is applied to every tracked marker.
        markers.forEach(MarkerLevelChangeAction(level))
    }

    fun updateMarkersForZoom(zoom: Double) {
        markers.forEach(MarkerZoomChangeAction(zoom))
    }

    /**
     * Each marker id is checked against every cached source, so N markers and S sources give N×S
     * action calls. If the style is missing, completion still runs so that callers are not left
     * waiting.
     */
    fun removeMarkers(
        mapView: MapView,
        ptrMapViewMarkers: List<PTRMapViewMarker>,
        completion: (() -> Unit)?
    ) {
        mapView.getMapAsync { map ->
            val style = map.style ?: kotlin.run {
                completion?.invoke()
                return@getMapAsync
            }
            executor.runOnUiThread {
                for (marker in ptrMapViewMarkers) {
                    featuresBySource.forEach(RemoveSourceForMarkerAction(style, this, marker.id))
                }
                completion?.invoke()
            }
        }
    }

    /**
     * The cache is emptied only after every entry has been visited. Completion runs on the UI
     * thread after both steps.
     */
    fun clearAnnotations(mapView: MapView, completion: (() -> Unit)?) {
        mapView.getMapAsync { map ->
            val style = map.style ?: kotlin.run {
                completion?.invoke()
                return@getMapAsync
            }
            executor.runOnUiThread {
                featuresBySource.forEach(RemoveSourceAction(style, this))
                featuresBySource.clear()
                completion?.invoke()
            }
        }
    }

    /**
     * Releases the view manager and empties local state, but leaves style layers and sources as
     * they are.
     */
    fun destroy() {
        markerViewManager?.onDestroy()
        markers.clear()
        markerViewManager = null
        featuresBySource.clear()
    }

    companion object {
        @JvmStatic
        fun getFeaturesBySource(manager: MapAnnotationManager): PTRHashMap<String, ArrayList<Feature>> {
            return manager.featuresBySource
        }

        @JvmStatic
        fun dispatchRemoveSource(style: Style, manager: MapAnnotationManager, sourceId: String) {
            manager.removeAnnotationSource(style, sourceId)
        }

        /**
         * Builds a new layer's style by copying most icon and text properties from the default
         * layer. The text colour is always set explicitly, and allowsOverlap replaces the default
         * overlap settings when it is non-null. The icon is registered once under
         * "<identifier>-image", for example "poi-image".
         */
        private fun applySymbolProperties(
            style: Style,
            defaultLayer: SymbolLayer,
            symbolLayer: SymbolLayer,
            allowsOverlap: Boolean?,
            identifier: String?,
            icon: Drawable?,
            color: Int,
            name: String?
        ): SymbolLayer {
            icon?.also { drawable ->
                if (style.getImage(identifier + "-image") == null) {
                    style.addImage(identifier + "-image", drawable)
                }

                symbolLayer.setProperties(
                    PropertyFactory.iconImage(identifier + "-image"),
                    defaultLayer.iconPadding,
                    defaultLayer.iconAnchor,
                    allowsOverlap?.let { PropertyFactory.iconAllowOverlap(it) } ?: defaultLayer.iconAllowOverlap,
                    defaultLayer.iconOffset,
                    defaultLayer.iconOpacity,
                    defaultLayer.iconPitchAlignment,
                    defaultLayer.iconRotate,
                    defaultLayer.iconRotationAlignment,
                    defaultLayer.iconSize,
                    defaultLayer.iconTextFit,
                    defaultLayer.iconTextFitPadding,
                    defaultLayer.iconTranslate,
                    defaultLayer.iconTranslateAnchor,
                    defaultLayer.iconTranslate,
                    defaultLayer.iconKeepUpright
                )
            }

            // A non-blank name becomes fixed label text. Otherwise each feature's "name" property
            // is shown.
            symbolLayer.setProperties(
                PropertyFactory.textAllowOverlap(allowsOverlap),
                allowsOverlap?.let { PropertyFactory.textAllowOverlap(it) } ?: defaultLayer.textAllowOverlap,
                PropertyFactory.textColor(color),
                defaultLayer.textFont,
                defaultLayer.textJustify,
                defaultLayer.textLetterSpacing,
                defaultLayer.textLineHeight,
                defaultLayer.textTranslate,
                defaultLayer.textTransform,
                defaultLayer.textTranslateAnchor,
                defaultLayer.textVariableAnchor,
                defaultLayer.textWritingMode,
                name?.takeIf { it.isNotBlank() }?.let(PropertyFactory::textField) ?: PropertyFactory.textField(Expression.get("name"))
            )
            // The layer passed in is changed in place and returned.
            return symbolLayer
        }
    }
}
