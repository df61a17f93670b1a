package com.brabevel.core.pathfinding.model

/** The direction to follow now, and the distance in metres to the next turn. */
class LiveDirection(val distance: Double, val direction: PathDirection)
