/*
 * Holds a building that the core built; its identity is the internal identifier plus the owning
 * site, not the handle or title.
 */
package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.util.CppSharedPtr

/** A building of a site, with its levels. The native core creates it. */
class Building(
    val cppSharedPtr: CppSharedPtr,
    val internalIdentifier: Int,
    val externalIdentifier: String,
    val title: String,
    val boundingBox: BoundingBox,
    val site: Site?,
    val levels: List<Level>,
    private val defaultLevelIndex: Int
) {
    /**
     * For example, levels indexed 0, 1 and 2 with a default of 5 yield the first level, and an
     * empty list yields null.
     */
    val defaultLevel: Level?
        get() = levels.firstOrNull { it.index == defaultLevelIndex } ?: levels.firstOrNull()

    override fun equals(other: Any?): Boolean =
        other is Building && other.internalIdentifier == internalIdentifier && other.site == site

    override fun hashCode(): Int = internalIdentifier * 31 + (site?.internalIdentifier ?: 0)

    override fun toString(): String = "Building($internalIdentifier, $title)"
}
