/*
 * Both callbacks hand their work to the UI thread through the fragment's executor. Once there,
 * each compares the session by identity with the map's current one, so a session that has already
 * been replaced can no longer change the views. The weak reference lets the widget go away while
 * sessions still report.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import java.lang.ref.WeakReference

/** The shown session's new paths go on the map and the route view; its live directions on the route view. */
class PathUpdatesEventHandler(fragment: PTRMapWidgetFragment) : PathUpdatesEventsListener {
    private val fragmentRef = WeakReference(fragment)

    override fun onPathCalculated(session: PathSession, path: Path) {
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            val mapFragment = fragment.mapFragment ?: return@runOnUiThread
            // Checked after the hop to the UI thread, so a session swapped in while the task
            // waited is seen.
            if (session !== mapFragment.currentPathSession) return@runOnUiThread
            // currentPath is stored before the map and the route view redraw.
            mapFragment.currentPath = path
            mapFragment.pathWorker?.updatePath(path)
            fragment.mapWidgetBinding?.routeView?.updatePath(path)
        }
    }

    override fun onLiveDirection(session: PathSession, liveDirection: LiveDirection) {
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            if (session !== fragment.mapFragment?.currentPathSession) return@runOnUiThread
            fragment.mapWidgetBinding?.routeView?.updateLiveDirection(liveDirection)
        }
    }
}
