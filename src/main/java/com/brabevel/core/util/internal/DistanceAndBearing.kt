package com.brabevel.core.util.internal

/** The distance in metres between two points, and the bearing (radians) from the first. */
class DistanceAndBearing(val distance: Double, val initialBearing: Double)
