/*
 * Carries a POI with its walking distance and whether it can be navigated to.
 */
package com.brabevel.core.map.models

import com.brabevel.core.poi.models.Poi
import kotlin.math.roundToInt

/**
 * A POI to show in the details sheet or the carousel. distanceInMeters is the walking distance to
 * it (0 when unknown); duration is the walking time in seconds at [WALKING_SPEED].
 */
class PoiDetailsModel(val poi: Poi, val distanceInMeters: Int, val isNavigable: Boolean) {
    val duration: Int
        get() = (distanceInMeters / WALKING_SPEED).roundToInt()

    /** The card the carousel has settled on. */
    var selected: Boolean = false

    /**
     * A read-only view of selected.
     */
    val isSelected: Boolean
        get() = selected

    companion object {
        /** Metres per second of an average walk. */
        const val WALKING_SPEED = 1.4
    }
}
