/*
 * Listens for changes in AR guidance availability and, while its fragment can still be reached,
 * builds an ArButtonUpdater with the new value and invokes it at once. The weak reference lets the
 * fragment be collected, and after that changes are dropped.
 */
package com.brabevel

import com.brabevel.core.ar.ArController
import com.brabevel.core.map.views.PTRMapWidgetFragment
import java.lang.ref.WeakReference

/** Keeps the widget's AR button in step with the availability of AR guidance. */
class ArWorker(fragment: PTRMapWidgetFragment) : ArController.Listener {
    val fragmentRef = WeakReference(fragment)

    override fun onArGuidanceAvailabilityChanged(isAvailable: Boolean) {
        fragmentRef.get()?.let { ArButtonUpdater(it, isAvailable, this)() }
    }
}
