package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiRatingCountGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> Int? {

    /**
     * Each call reads the rating count from the native object behind cppPtr.
     */
    override fun invoke(): Int? {
        return poi.getNumberOfRatings0(cppPtr)
    }
}
