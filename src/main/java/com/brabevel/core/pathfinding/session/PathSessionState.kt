/*
 * PathSession maps the core's integer to these by ordinal, so their order is fixed.
 */
package com.brabevel.core.pathfinding.session

/**
 * Navigating: the session has a path from the user's position. Paused: the position is lost or
 * gives no path for now. Arrived and Aborted end the session.
 */
enum class PathSessionState {
    Navigating,
    Paused,
    Arrived,
    Aborted
}
