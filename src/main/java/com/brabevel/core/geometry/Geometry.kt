/*
 * Wraps a handle to a native geometry. On each read it asks the core for the geometry's GeoJSON
 * text and parses that text into a Mapbox feature.
 */
package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr
import com.mapbox.geojson.Feature
import com.mapbox.geojson.gson.GeometryGeoJson

/** A geometry that the native core holds, as GeoJSON. */
open class Geometry(val cppSharedPtr: CppSharedPtr) {
    /** A new GeoJSON feature of this geometry on every read, so callers may add properties. */
    val mapboxFeature: Feature?
        get() = getGeoJson0(cppSharedPtr)?.let { Feature.fromGeometry(GeometryGeoJson.fromJson(it)) }

    /**
     * A null answer makes mapboxFeature null.
     */
    private external fun getGeoJson0(cppSharedPtr: CppSharedPtr): String?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
