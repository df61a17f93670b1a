/*
 * Keeps the widget's map, route view and tracking listeners in step with path sessions. UI work
 * runs through the fragment's executor on the UI thread, and each callback gives up once the
 * fragment is gone. onPathCleared marks the session being replaced so that its later end is
 * ignored, and only the session still on the map may clear it.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.events_listeners.PathFindingEventsListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.route.RouteView
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState
import java.lang.ref.WeakReference

/**
 * A path session on the map: its start draws the route and shows the route view; its end (arrival,
 * or the user's cancel) clears them and hands the session back. Tracking hears both.
 */
class PathFindingEventsHandler(fragment: PTRMapWidgetFragment) : PathFindingEventsListener {
    /**
     * Weak, so this handler does not keep a destroyed widget alive.
     */
    private val fragmentRef = WeakReference(fragment)
    /** The session that a new one replaces: its end is no end of path finding. */
    private var replacedSession: PathSession? = null

    override fun onPathSessionStarted(session: PathSession) {
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            val path = session.currentPath
            fragment.mapFragment?.let { mapFragment ->
                mapFragment.currentPath = path
                mapFragment.pathWorker?.updatePath(path)
            }
            fragment.mapWidgetBinding?.let { binding ->
                binding.routeSummaryView.hide()
                binding.routeView.show(path)
            }
            // Tracking listeners hear the start only after the route is drawn.
            fragment.advertise { (it as? TrackingModeEventsListener)?.handlePathFindingStarted() }
        }
    }

    override fun onPathCleared() {
        val fragment = fragmentRef.get() ?: return
        // Read now, while currentPathSession is still the outgoing session, before the UI work is
        // queued.
        replacedSession = fragment.mapFragment?.currentPathSession
        fragment.executor.runOnUiThread { clearPath(fragment) }
    }

    override fun onPathSessionStateChanged(session: PathSession, state: PathSessionState) {
        // Other state changes don't touch the map.
        if (state != PathSessionState.Arrived && state != PathSessionState.Aborted) return
        // Matched by identity and cleared once used, so only that one end is swallowed.
        if (session === replacedSession) {
            replacedSession = null
            return
        }
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            val mapFragment = fragment.mapFragment ?: return@runOnUiThread
            // The end of a session that is no longer on the map must not clear the newer route.
            if (session !== mapFragment.currentPathSession) return@runOnUiThread
            mapFragment.pathWorker?.run {
                changeSession(null)
                clearDestination()
            }
            clearPath(fragment)
            fragment.mapWidgetBinding?.routeView?.hide()
            fragment.advertise { listener ->
                (listener as? TrackingModeEventsListener)?.let {
                    // Arrival counts as stopped, and an abort as cancelled.
                    if (state == PathSessionState.Arrived) it.handlePathFindingStopped() else it.handlePathFindingCancelled()
                }
            }
        }
    }

    /** The session ends as aborted; its end then clears the map. The search sheet shows again. */
    override fun onRouteViewCancelClicked(view: RouteView) {
        val fragment = fragmentRef.get() ?: return
        // The search sheet shows even when no session exists.
        fragment.mapFragment?.currentPathSession?.abort()
        fragment.searchFragment?.show()
    }

    private fun clearPath(fragment: PTRMapWidgetFragment) {
        fragment.mapFragment?.let { mapFragment ->
            mapFragment.currentPath = null
            mapFragment.pathWorker?.updatePath(null)
        }
    }
}
