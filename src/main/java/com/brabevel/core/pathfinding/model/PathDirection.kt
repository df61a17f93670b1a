package com.brabevel.core.pathfinding.model

/** One step of a route's directions. */
class PathDirection(val distanceInMeters: Double) {
    val distanceInFeet: Double
        get() = distanceInMeters * Path.METERS_TO_FEET

    val distanceInMiles: Double
        get() = distanceInMeters * Path.METERS_TO_MILES

    fun convertToFeet(meters: Float): Double = meters * Path.METERS_TO_FEET

    fun convertToMiles(meters: Float): Double = meters * Path.METERS_TO_MILES
}
