/*
 * Each invoke looks up PoiCategory.iconUrlOf again, because this class keeps no result between
 * calls.
 */
package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiCategory] for delegation
 */
internal class PoiCategoryIconUrlGetter(private val category: PoiCategory) : () -> String {

    override fun invoke(): String {
        // Delegates to iconUrlOf, passing the category's own native pointer.
        return PoiCategory.iconUrlOf(category, category.cppSharedPtr)
    }
}
