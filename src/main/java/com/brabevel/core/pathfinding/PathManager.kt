/*
 * Declares routing: a path from a given source or from the current position, a following session,
 * or an approximate distance between two points. Paths and sessions are nullable, so callers must
 * handle getting none. Readiness can be polled with isReadyForSite or heard through the Listener.
 */
package com.brabevel.core.pathfinding

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.LocationAware

/** Routes over a site's walkable graph, to the nearest of the given destinations. */
interface PathManager : Advertiser {
    /**
     * The default body is empty, so implementers override only the callbacks they need.
     */
    interface Listener : PTRListener {
        /** The site's graph is loaded: routes on it can be calculated. */
        fun onPathManagerReadyForSite(site: Site) {}
    }

    fun calculatePath(source: LocationAware, destinations: List<LocationAware>): Path?

    /** A path from the user's current position. */
    fun calculatePath(destinations: List<LocationAware>): Path?

    /** A session that follows the user's position to the nearest destination. */
    fun startPathSession(destinations: List<LocationAware>): PathSession?

    fun startPathSession(destination: PoiContainer): PathSession?

    fun getApproximateDistance(first: LocationAware, second: LocationAware): Double

    fun isReadyForSite(site: Site): Boolean

    fun setCurrentMode(newMode: PathFindingMode)
}
