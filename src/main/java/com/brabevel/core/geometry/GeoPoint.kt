/*
 * Creates the native point during construction, so the Geometry base receives a handle that is
 * already built from the coordinates.
 */
package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr

/** A point, in degrees. */
class GeoPoint(val lat: Double, val lon: Double) : Geometry(create0(lat, lon)) {
    override fun toString(): String = "GeoPoint($lat, $lon)"

    companion object {
        @JvmStatic
        private external fun create0(lat: Double, lon: Double): CppSharedPtr
    }
}
