/*
 * Identity is the internal identifier alone, which is also the hash, so two Site objects for the
 * same site compare equal and serve as one map key.
 */
package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.util.CppSharedPtr

/** A site of the content: a campus of one or more buildings. The native core creates it. */
class Site(
    val cppSharedPtr: CppSharedPtr,
    val internalIdentifier: Int,
    val externalIdentifier: String,
    val title: String,
    val boundingBox: BoundingBox?,
    val buildings: List<Building>
) {
    override fun equals(other: Any?): Boolean = other is Site && other.internalIdentifier == internalIdentifier

    override fun hashCode(): Int = internalIdentifier

    override fun toString(): String = "Site($internalIdentifier, $title)"
}
