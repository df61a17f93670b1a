package com.brabevel.core.pathfinding.model

import com.brabevel.core.util.CppSharedPtr

/** A calculated route; distances in metres, feet and miles. */
class Path(val cppSharedPtr: CppSharedPtr, val walkingDistance: Double) {
    val walkingDistanceInFeet: Double
        get() = walkingDistance * METERS_TO_FEET

    val walkingDistanceInMiles: Double
        get() = walkingDistance * METERS_TO_MILES

    companion object {
        const val METERS_TO_FEET = 3.28084
        const val METERS_TO_MILES = 0.000621371
    }
}
