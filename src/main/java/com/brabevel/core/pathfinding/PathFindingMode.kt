/*
 * One of these is given to PathManager.setCurrentMode.
 */
package com.brabevel.core.pathfinding

/** How routes are chosen: the shortest one, the easiest one, or one without stairs. */
enum class PathFindingMode {
    DEFAULT,
    EASY,
    ACCESSIBLE
}
