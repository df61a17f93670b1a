package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiKeywordsGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> List<String> {

    /**
     * Each call reads keywords from the native object behind cppPtr.
     */
    override fun invoke(): List<String> {
        return poi.getKeywords0(cppPtr)
    }
}
