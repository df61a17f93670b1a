/*
 * Wraps a Level with two flags that the selector changes in place. The name is read from the level
 * on each access.
 */
package com.brabevel.core.map.viewmodels.level_selector

import com.brabevel.core.management.models.Level

/**
 * A level in the level selector: whether the user is on it and whether the map shows it. Two
 * models are equal when they are of the same level.
 */
class LevelViewModel(
    val level: Level,
    isUserOnLevel: Boolean = false,
    isSelected: Boolean = false,
    showAsMarked: Boolean = false
) {
    /**
     * showAsMarked marks the level as current even when the user isn't on it.
     */
    var isUserCurrentLevel: Boolean = isUserOnLevel || showAsMarked
    var isShownOnMap: Boolean = isSelected

    val name: String
        get() = level.shortTitle

    override fun equals(other: Any?): Boolean = other is LevelViewModel && other.level == level

    override fun hashCode(): Int = level.hashCode()
}
