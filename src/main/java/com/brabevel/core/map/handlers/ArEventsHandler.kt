/*
 * Does nothing for a disabled button or when the SDK or its AR controller is missing; with no path
 * worker, the destination passed is null.
 */
package com.brabevel.core.map.handlers

import android.view.View
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.events_listeners.ArEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/** A click on the enabled AR button starts the AR guidance, to the shown route's destination if any. */
class ArEventsHandler : ArEventsListener {
    override fun onArButtonClicked(mapFragment: PTRMapFragment, arButton: View) {
        if (!arButton.isEnabled) return
        Pointr.getPointr()?.getArController()?.startArGuidance(mapFragment.pathWorker?.destination)
    }
}
