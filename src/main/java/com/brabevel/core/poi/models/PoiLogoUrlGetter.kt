/*
 * Resolves a Poi's logo URL and never returns null.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiLogoUrlGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> String {

    override fun invoke(): String {
        var url: String? = poi.getLogoUrl0(cppPtr)

        // A null or empty native URL falls back to extraData, and a missing or non-String entry
        // ends as an empty string.
        if (url.isNullOrEmpty()) {
            url = poi.extraData[poi.logoUrlKey] as? String
        }

        return url ?: ""
    }
}
