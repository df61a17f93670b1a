/*
 * Holds a calculated route tied to its native object through cppSharedPtr, with the walking
 * distance in metres. The feet and miles values and the direction nodes are derived on each read,
 * not stored.
 */
package com.brabevel.core.pathfinding.model

import com.brabevel.core.positioning.model.Location
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr

/**
 * A calculated route from [source] to [destination] through [nodes], with its [directions];
 * distances in metres, feet and miles.
 */
class Path(
    val cppSharedPtr: CppSharedPtr,
    val walkingDistance: Double,
    val nodes: List<Location> = emptyList(),
    val directions: List<PathDirection> = emptyList(),
    val source: LocationAware? = null,
    val destination: LocationAware? = null
) {
    /**
     * For example, 100 m gives 328.084 ft and 0.0621371 mi.
     */
    val walkingDistanceInFeet: Double
        get() = walkingDistance * METERS_TO_FEET

    val walkingDistanceInMiles: Double
        get() = walkingDistance * METERS_TO_MILES

    /** Where each direction is given. */
    val directionNodes: List<Location>
        get() = directions.map { it.location }

    companion object {
        const val METERS_TO_FEET = 3.28084
        const val METERS_TO_MILES = 0.000621371
    }
}
