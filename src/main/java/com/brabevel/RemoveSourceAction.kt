/*
 * A function over entries of source id to features, so it can be passed to a forEach. Only the key
 * is used; it goes with the style and manager to dispatchRemoveSource.
 */
package com.brabevel

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.Style

/**
 * Removes the annotation source of each cached entry it is invoked with, and the layers that use it.
 */
internal class RemoveSourceAction(private val style: Style, private val manager: MapAnnotationManager) :
    (Map.Entry<String, ArrayList<Feature>>) -> Unit {
    override fun invoke(entry: Map.Entry<String, ArrayList<Feature>>) {
        MapAnnotationManager.dispatchRemoveSource(style, manager, entry.key)
    }
}
