/*
 * Hands the given position tracker to the fragment's search fragment, or does nothing and returns
 * null when there is none.
 */
package com.brabevel.core.map.views

import com.brabevel.MapPositionTracker

internal class LocationWorkerAttachAction(
    private val fragment: PTRMapWidgetFragment,
    private val locationWorker: MapPositionTracker
) : () -> Unit? {
    
    override fun invoke(): Unit? = fragment.searchFragment?.setLocationWorker(locationWorker)
}
