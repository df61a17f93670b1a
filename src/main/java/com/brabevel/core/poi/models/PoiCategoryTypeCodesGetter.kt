/*
 * A function object for the category's type codes; each invoke calls typeCodesOf again, because
 * this class keeps no result.
 */
package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiCategory] for delegation
 */
internal class PoiCategoryTypeCodesGetter(private val category: PoiCategory) : () -> List<String> {

    override fun invoke(): List<String> {
        // Delegates to typeCodesOf, passing the category's own native pointer.
        return PoiCategory.typeCodesOf(category, category.cppSharedPtr)
    }
}
