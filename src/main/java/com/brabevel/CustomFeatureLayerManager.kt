/*
 * Manages custom map layers and their features on a Mapbox style. All of them share one GeoJSON
 * source, "source_custom_features_ptr", which must already exist in the style, since no method
 * here creates it. addLayer puts a layer into the style and records it in ptrLayerMap.
 * addFeaturesToLayer accepts features only for a layer recorded there and stores them in
 * customFeaturesMap. Every feature change then rebuilds the whole source from customFeaturesMap,
 * so that map is the full feature content of the source after each call. Results go to an optional
 * callback as a success flag and a message.
 */
package com.brabevel

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapLayer
import com.brabevel.core.map.models.PTRMapSymbolLayer
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.internal.orElse
import com.brabevel.core.geojson.Feature as PtrFeature

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.UUID

class CustomFeatureLayerManager {

    /**
     * Layers added by addLayer, keyed by their public identifier rather than internalIdentifier.
     * addFeaturesToLayer accepts a layer only if its identifier is a key here, and a successful
     * removeLayer drops the layer.
     */
    private val ptrLayerMap = Collections.synchronizedMap(HashMap<String, PTRMapLayer>())
    /**
     * Maps a feature's "fid" string to the layer identifier it was added under and to the feature.
     * Every source rebuild converts each value with getMapboxFeature(layerIdentifier), so a
     * feature stays on the map only while it has an entry here.
     */
    private val customFeaturesMap = HashMap<String, Pair<String, PtrFeature>>()

    /**
     * Returns the live field, so any change the caller makes shows up in the next source rebuild.
     */
    fun getCustomFeaturesMap(): HashMap<String, Pair<String, PtrFeature>> {
        return customFeaturesMap
    }

    /**
     * The callback gets false if the style is missing or a style layer already has the layer's
     * internalIdentifier.
     */
    fun addLayer(mapboxMap: MapboxMap, level: Level?, layer: PTRMapLayer, layerIdentifier: String?,
                 callback: ((success: Boolean, message: String) -> Unit)?) {
        val style = mapboxMap.style
        if (style == null) {
            val errorMessage = "Unable to get style for the map view"
            Plog.e(errorMessage)
            callback?.invoke(false, errorMessage)
            return
        }

        if (style.getLayer(layer.internalIdentifier) != null) {
            val errorMessage = "Layer with id ${layer.identifier} already exists"
            Plog.e(errorMessage)
            callback?.invoke(false, errorMessage)
            return
        }

        // If the shared source is missing, the method returns without invoking the callback.
        val source = style.getSource("source_custom_features_ptr") ?: return

        // A symbol layer with an icon bitmap has that bitmap registered under iconImageIdentifier.
        // A blank identifier, or one equal to the default selection layer's icon, is first
        // replaced by a random UUID, so the shared icon name is not reused. With no icon, the
        // orElse branch keeps a set textColor and otherwise calls usesDefaultTextColor().
        if (layer is PTRMapSymbolLayer) {
            layer.iconImage?.let {
                val previousIdentifier = layer.iconImageIdentifier
                if (previousIdentifier == PTRMapFragment.defaultLayerForSelection?.iconImage?.value ||
                        layer.iconImageIdentifier.isBlank()) {
                    layer.iconImageIdentifier = UUID.randomUUID().toString()
                }

                style.addImage(layer.iconImageIdentifier, it)
            }.orElse { layer.textColor?.let { Unit } ?: layer.usesDefaultTextColor() }
        }

        val mapLayer = layer.getMapboxLayer(source)

        // Placement: with layerIdentifier, the layer goes below the style layer layerIdentifier +
        // "_ptr". Otherwise it goes above the default selection layer if one exists, and on top of
        // the style if not.
        if (layerIdentifier != null) {
            style.addLayerBelow(mapLayer, layerIdentifier + "_ptr")
        } else if (PTRMapFragment.defaultLayerForSelection != null) {
            style.addLayerAbove(mapLayer, PTRMapFragment.defaultLayerForSelection!!.id)
        } else {
            style.addLayer(mapLayer)
        }

        layer.updateLevel(level)
        // The key is identifier, which is the value addFeaturesToLayer and removeLayer receive.
        ptrLayerMap.put(layer.identifier, layer)
        callback?.invoke(true, "Layer ${layer.identifier} added successfully")
    }

    /**
     * Drops this layer's features, rewrites the source, then removes the style layer. Any
     * exception is caught and reported as false through the callback.
     */
    fun removeLayer(mapboxMap: MapboxMap, layerIdentifier: String, callback: ((success: Boolean, message: String) -> Unit)?) {
        try {
            val style = mapboxMap.style
            if (style == null) {
                val errorMessage = "Unable to get style for the map view"
                Plog.e(errorMessage)
                callback?.invoke(false, errorMessage)
                return
            }

            // Maps the public identifier to the style id, matching internalIdentifier in addLayer.
            val removeId = PTRMapLayer.getInternalID(layerIdentifier)

            val source = style.getSource("source_custom_features_ptr") as GeoJsonSource?
                    ?: return

            // Matching uses the converted feature's "customLayerId" property, not the identifier
            // stored in the Pair. Entries whose conversion returns null are kept.
            val iterator = customFeaturesMap.entries.iterator()
            while (iterator.hasNext()) {
                val customFeature = iterator.next()
                val mapboxFeature = customFeature.value.second.getMapboxFeature(customFeature.value.first)
                val customLayerId = mapboxFeature?.getProperty("customLayerId")?.asString
                if (layerIdentifier == customLayerId) {
                    iterator.remove()
                }
            }

            val features = mutableListOf<Feature>()
            for (feature in customFeaturesMap) {
                feature.value.second.getMapboxFeature(feature.value.first)?.let {
                    features.add(it)
                }
            }

            // The source is rewritten before the style layer is removed. If the removal then
            // fails, the features are already gone, the callback reports false, and ptrLayerMap
            // keeps the layer.
            source.setGeoJson(FeatureCollection.fromFeatures(features))

            val layerRemoved = style.removeLayer(removeId)
            if (!layerRemoved) {
                val errorMessage = "Unable to remove layer: $layerIdentifier"
                Plog.w(errorMessage)
                callback?.invoke(false, errorMessage)
                return
            }

            ptrLayerMap.remove(layerIdentifier)
            callback?.invoke(true, "Layer $layerIdentifier removed successfully")
        } catch (e: Exception) {
            val errorMessage = "Error while removing layer: ${e.localizedMessage}"
            Plog.e(errorMessage)
            callback?.invoke(false, errorMessage)
            return
        }
    }

    /**
     * Succeeds only if layerIdentifier is a key of ptrLayerMap and at least one feature converts
     * to a non-null Mapbox feature. Example: of 3 features, 1 converts to null, so 2 are stored
     * and the callback gets true.
     */
    fun addFeaturesToLayer(mapboxMap: MapboxMap, features: List<PtrFeature>, layerIdentifier: String,
                           callback: ((success: Boolean, message: String) -> Unit)?) {
        val style = mapboxMap.style
        if (style == null) {
            val errorMessage = "Unable to get style for the map view"
            Plog.e(errorMessage)
            callback?.invoke(false, errorMessage)
            return
        }

        for (mapLayer in ptrLayerMap) {
            if (mapLayer.key != layerIdentifier) continue

            // A missing source returns without invoking the callback.
            val source = style.getSource("source_custom_features_ptr") as GeoJsonSource?
                    ?: return

            val mappedFeatures = mutableListOf<Feature>()
            val idKey = "fid"
            features.forEach {
                val feature = it.getMapboxFeature(layerIdentifier)
                if (feature != null) {
                    // Entries are keyed by "fid", so a feature with an existing fid replaces that
                    // entry, even one stored under another layer.
                    val key: String = feature.getStringProperty(idKey)
                    customFeaturesMap[key] = Pair(layerIdentifier, it)
                }
                if (feature != null) {
                    mappedFeatures.add(feature)
                }
            }

            // When nothing converted, the break leads to the false callback and the source is left
            // as it was.
            if (mappedFeatures.isEmpty()) break

            // The source is replaced with every stored feature from all layers, not only the new
            // ones.
            val sourceFeatures = ArrayList<Feature?>(customFeaturesMap.size)
            customFeaturesMap.forEach {
                sourceFeatures.add(it.value.second.getMapboxFeature(it.value.first))
            }

            source.setGeoJson(FeatureCollection.fromFeatures(sourceFeatures))

            callback?.invoke(true, "Features added")

            return
        }

        callback?.invoke(false, "Couldn't add features")
    }

    /**
     * Runs inside getMapAsync, so the callback fires later. Entries whose key equals feature.id
     * are removed, and the source is rebuilt once per listed feature. The callback reports true
     * even if nothing matched, and for an empty list.
     */
    fun removeFeatures(mapView: MapView, features: List<PtrFeature>, callback: ((success: Boolean, message: String) -> Unit)?) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.style
            if (style == null) {
                val errorMessage = "Unable to get style for the map view"
                Plog.e(errorMessage)
                callback?.invoke(false, errorMessage)
                return@getMapAsync
            }

            val source = style.getSource("source_custom_features_ptr") as GeoJsonSource?

            source ?: return@getMapAsync

            features.forEach { feature ->
                val iterator = customFeaturesMap.entries.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().key == feature.id) {
                        iterator.remove()
                    }
                }
                val sourceFeatures = ArrayList<Feature>()
                customFeaturesMap.forEach {
                    it.value.second.getMapboxFeature(it.value.first)?.let { f -> sourceFeatures.add(f) }
                }

                source.setGeoJson(FeatureCollection.fromFeatures(sourceFeatures))
            }

            callback?.invoke(true, "Features removed")
        }
    }

    /**
     * Empties customFeaturesMap and the source, but leaves every layer in the style and in
     * ptrLayerMap. addFeaturesToLayer can therefore still target those layers afterwards.
     */
    fun clearFeatures(mapView: MapView, callback: ((success: Boolean, message: String) -> Unit)?) {
        mapView.getMapAsync { mapboxMap ->
            val style = mapboxMap.style
            if (style == null) {
                val errorMessage = "Style does not exist for the map view"
                callback?.invoke(false, errorMessage)
                return@getMapAsync
            }

            val source = style.getSource("source_custom_features_ptr") as GeoJsonSource?

            source ?: return@getMapAsync

            customFeaturesMap.clear()

            source.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))

            callback?.invoke(true, "All features removed")
        }
    }
}
