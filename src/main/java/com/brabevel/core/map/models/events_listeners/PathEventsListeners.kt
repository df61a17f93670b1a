/*
 * Three listener interfaces for path finding, all with empty default bodies.
 * PathUpdatesEventHandler implements the updates listener, and RouteSummaryEventsHandler
 * implements the summary listener. The session is passed with each update, so an implementer can
 * ignore a session that is no longer shown.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.route.RouteSummaryView
import com.brabevel.core.map.views.route.RouteView
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.Poi

/** A path session shown on the map: started, replaced, ended, or ended by the user on the route view. */
interface PathFindingEventsListener : PTRListener {
    fun onPathSessionStarted(session: PathSession) {}

    /** A new session replaces the shown one. */
    fun onPathCleared() {}

    fun onPathSessionStateChanged(session: PathSession, state: PathSessionState) {}

    fun onRouteViewCancelClicked(view: RouteView) {}
}

/** The shown session's new paths as the user walks, and the direction to follow now. */
interface PathUpdatesEventsListener : PTRListener {
    /**
     * PathUpdatesEventHandler drops these calls when the session is not the map's current one.
     */
    fun onPathCalculated(session: PathSession, path: Path) {}

    fun onLiveDirection(session: PathSession, liveDirection: LiveDirection) {}
}

/** The route summary of a POI: shown (its route is wanted), started, closed. */
interface RouteSummaryEventsListener : PTRListener {
    /**
     * RouteSummaryEventsHandler starts the route calculation here.
     */
    fun onRouteSummaryShown(view: RouteSummaryView, poi: Poi) {}

    fun onRouteSummaryStartClicked(view: RouteSummaryView, poi: Poi) {}

    fun onRouteSummaryClosed(view: RouteSummaryView, poi: Poi) {}
}
