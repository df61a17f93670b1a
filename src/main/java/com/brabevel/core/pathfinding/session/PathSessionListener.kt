/*
 * Default empty bodies let a listener implement only the callbacks it needs. Each callback passes
 * the session, so a single listener can tell several sessions apart.
 */
package com.brabevel.core.pathfinding.session

import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path

/** Hears a path session's new paths, live directions and states. */
interface PathSessionListener {
    fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) {}

    fun onPathSessionCalculatedLiveDirection(pathSession: PathSession, liveDirection: LiveDirection) {}

    fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {}
}
