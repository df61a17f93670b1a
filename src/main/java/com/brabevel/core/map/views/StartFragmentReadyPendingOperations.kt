/*
 * Gets the fragment's map widget and passes a MapReadyAction to its handler's
 * runPendingOperations; when the widget is absent, orElse receives a ResumeMapEventsWorker.
 */
package com.brabevel.core.map.views

import com.brabevel.core.util.internal.orElse

internal class StartFragmentReadyPendingOperations(private val owner: PTRMapFragment) : () -> Unit {

    override fun invoke() {

        owner.mapWidget?.get()
                ?.run {
                    mapDidEndLoadingTaskHandler.runPendingOperations(MapReadyAction(this, owner))
                } orElse ResumeMapEventsWorker(owner)
    }
}
