package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.PtrDataLoadState
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener

/**
 * Notifies [MapWidgetEventsListener]s that the map load state is up to date.
 */
internal object MapLoadedNotifier : (PTRListener) -> Unit {

    /**
     * Other listener types are skipped; matching listeners always receive UPTO_DATE.
     */
    override fun invoke(ptrListener: PTRListener) {
        if (ptrListener is MapWidgetEventsListener) {
            ptrListener.onMapLoadStateUpdate(PtrDataLoadState.UPTO_DATE)
        }
    }
}
