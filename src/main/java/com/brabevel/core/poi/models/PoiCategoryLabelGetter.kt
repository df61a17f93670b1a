package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiCategory] for delegation
 */
internal class PoiCategoryLabelGetter(private val category: PoiCategory) : () -> String {

    override fun invoke(): String {
        // Delegates to titleOf, passing the category's own native pointer.
        return PoiCategory.titleOf(category, category.cppSharedPtr)
    }
}
