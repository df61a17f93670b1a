/*
 * Passes the map fragment and the clicked button's view. There is no default body, so every
 * implementer must handle it.
 */
package com.brabevel.core.map.models.events_listeners

import android.view.View
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.PTRMapFragment

/** The AR button was clicked. */
interface ArEventsListener : PTRListener {
    fun onArButtonClicked(mapFragment: PTRMapFragment, arButton: View)
}
