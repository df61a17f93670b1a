/*
 * Fixes one zoom value at construction, so the same action can be applied to every marker in turn.
 */
package com.brabevel

import com.brabevel.core.map.models.PTRMapMarker

/**
 * Passes a zoom change on to the map marker it is invoked with.
 */
internal class MarkerZoomChangeAction(private val zoom: Double) : (PTRMapMarker) -> Unit {
    override fun invoke(ptrMapMarker: PTRMapMarker) {
        ptrMapMarker.handleZoomChange(zoom)
    }
}
