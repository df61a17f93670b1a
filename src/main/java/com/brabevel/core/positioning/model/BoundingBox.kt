package com.brabevel.core.positioning.model

/** A box in degrees. */
class BoundingBox(
    val northLatitude: Double,
    val eastLongitude: Double,
    val southLatitude: Double,
    val westLongitude: Double
)
