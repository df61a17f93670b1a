package com.brabevel

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapMarker

/**
 * Passes a level change on to the map marker it is invoked with.
 */
internal class MarkerLevelChangeAction(private val level: Level) : (PTRMapMarker) -> Unit {
    /**
     * Every marker this is invoked with receives the same Level instance.
     */
    override fun invoke(ptrMapMarker: PTRMapMarker) {
        ptrMapMarker.handleLevelChange(level)
    }
}
