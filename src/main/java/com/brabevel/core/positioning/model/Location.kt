package com.brabevel.core.positioning.model

import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr

/** A point, with the level, building and site it lies on where known. */
class Location(
    cppSharedPtr: CppSharedPtr,
    val lat: Double,
    val lon: Double,
    override val level: Level?,
    val building: Building?,
    val site: Site?
) : LocationAware(cppSharedPtr) {
    override val location: Location
        get() = this

    val isGeoValid: Boolean
        get() = !lat.isNaN() && !lon.isNaN() && Math.abs(lat) <= 90 && Math.abs(lon) <= 180

    /** A valid location has a point and a level. */
    val isValid: Boolean
        get() = isGeoValid && level != null

    val geoPoint: GeoPoint?
        get() = if (isGeoValid) GeoPoint(lat, lon) else null

    override fun toString(): String = "Location($lat, $lon, $level)"

    companion object {
        @JvmStatic
        external fun createLocation0(
            lat: Double,
            lon: Double,
            site: CppSharedPtr?,
            building: CppSharedPtr?,
            level: CppSharedPtr
        ): CppSharedPtr

        @JvmStatic
        external fun createLocationFromLatLon0(lat: Double, lon: Double): CppSharedPtr
    }
}
