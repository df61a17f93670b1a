/*
 * Creates native location objects from coordinates and returns their native shared-pointer
 * handles.
 */
package com.brabevel

import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.util.CppSharedPtr

object LocationFactory {
  /**
   * Passes the level's building and that building's site along with the level; with no building,
   * both are passed as null.
   */
  fun createLocationOnLevel(latLon: GeoPoint, level: Level): CppSharedPtr {
    val building = level.building
    return Location.createLocation0(
      latLon.lat,
      latLon.lon,
      building?.site?.cppSharedPtr,
      building?.cppSharedPtr,
      level.cppSharedPtr
    )
  }

  /**
   * Only the coordinates are passed, with no site, building or level handle.
   */
  fun createLocationFromLatLon(latLon: GeoPoint): CppSharedPtr {
    return Location.createLocationFromLatLon0(latLon.lat, latLon.lon)
  }
}

/** Builds a location on the given level, as [LocationFactory.createLocationOnLevel]. */
fun Location.Companion.createLocationOnLevel(latLon: GeoPoint, level: Level): CppSharedPtr =
  LocationFactory.createLocationOnLevel(latLon, level)
