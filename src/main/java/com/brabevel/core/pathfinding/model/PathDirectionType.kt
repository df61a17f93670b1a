/*
 * RouteView turns each constant into a string, so any addition needs a branch there.
 */
package com.brabevel.core.pathfinding.model

/** What the user does at a step of a route. */
enum class PathDirectionType {
    TurnLeft,
    TurnRight,
    LevelUp,
    LevelDown,
    EnterBuilding,
    ExitBuilding,
    Arrive
}
