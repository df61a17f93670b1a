/*
 * Supplies a group's type, or an empty string when it is null.
 */
package com.brabevel.core.poi.models

internal class PoiGroupTypeProvider(private val group: PoiGroup) : () -> String {
    override fun invoke() = group.type ?: ""
}
