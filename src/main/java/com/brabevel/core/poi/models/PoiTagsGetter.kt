package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiTagsGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> List<String> {

    override fun invoke(): List<String> {
        // An empty native list counts as absent, so extraData is tried next.
        var tags: List<String>? = poi.getTags0(cppPtr)?.takeIf {
            it.isNotEmpty()
        }

        if (tags.isNullOrEmpty()) {
            // Fall back to the extra data entry, accepted only if it is a list of strings
            tags = try {
                val value = poi.extraData[poi.tagsKey]
                if (value is List<*> && value.all { it is String }) {
                    @Suppress("UNCHECKED_CAST")
                    value as List<String>
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        return tags ?: emptyList()
    }
}
