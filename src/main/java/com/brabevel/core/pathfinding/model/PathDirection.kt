/*
 * Holds one route step with its distance in metres. The feet and miles forms are derived on each
 * read, and the convert functions apply the same factors to any Float.
 */
package com.brabevel.core.pathfinding.model

import com.brabevel.core.positioning.model.Location

/**
 * One step of a route's directions: what to do at [location], after walking [distanceInMeters]
 * from the step before it (or from the start).
 */
class PathDirection(
    val distanceInMeters: Double,
    val directionType: PathDirectionType,
    val location: Location
) {
    val distanceInFeet: Double
        get() = distanceInMeters * Path.METERS_TO_FEET

    val distanceInMiles: Double
        get() = distanceInMeters * Path.METERS_TO_MILES

    /**
     * For example, 10f gives 32.8084 ft.
     */
    fun convertToFeet(meters: Float): Double = meters * Path.METERS_TO_FEET

    fun convertToMiles(meters: Float): Double = meters * Path.METERS_TO_MILES
}
