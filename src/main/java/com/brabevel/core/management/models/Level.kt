/*
 * Identity is index plus building, so level 0 of two buildings differs. hashCode mixes both, so
 * index 2 with no building hashes to 62.
 */
package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

/** A level (floor) of a building. The native core creates it. */
class Level(
    val cppSharedPtr: CppSharedPtr,
    val index: Int,
    val title: String,
    val shortTitle: String,
    val building: Building?
) {
    override fun equals(other: Any?): Boolean = other is Level && other.index == index && other.building == building

    override fun hashCode(): Int = index * 31 + (building?.hashCode() ?: 0)

    override fun toString(): String = "Level($index, $title)"
}
