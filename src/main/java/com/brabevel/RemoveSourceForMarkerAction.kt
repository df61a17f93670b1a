/*
 * A function over entries of source id to features, so one marker can be taken out of every cached
 * source with a single forEach.
 */
package com.brabevel

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Drops the marker's features ("fid" is its id) from the cached entry it is invoked with. The
 * source then shows the features left, or is removed with its layers when none are left.
 */
internal class RemoveSourceForMarkerAction(
    private val style: Style,
    private val manager: MapAnnotationManager,
    private val markerId: String
) : (Map.Entry<String, ArrayList<Feature>>) -> Unit {
    override fun invoke(entry: Map.Entry<String, ArrayList<Feature>>) {
        val features = entry.value
        // The list is edited in place, so the cache loses the features too. When no feature
        // matched, the source is left untouched.
        if (!features.removeAll { it.getStringProperty("fid") == markerId }) return
        // For example, three features with one match leave two, which are pushed to the source. A
        // source that is missing is skipped by the null check.
        if (features.isEmpty()) {
            MapAnnotationManager.dispatchRemoveSource(style, manager, entry.key)
        } else {
            (style.getSource(entry.key) as GeoJsonSource?)?.setGeoJson(FeatureCollection.fromFeatures(features))
        }
    }
}
