/*
 * A POI category wrapping a native object whose title, type codes and icon URL are each fetched
 * once, lazily, through getter objects. The companion helpers let those getters reach the private
 * native methods with a given pointer.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

class PoiCategory(val cppSharedPtr: CppSharedPtr) {
    private val titleDelegate by lazy(PoiCategoryLabelGetter(this))
    private val typeCodesDelegate by lazy(PoiCategoryTypeCodesGetter(this))
    private val iconUrlDelegate by lazy(PoiCategoryIconUrlGetter(this))

    val title: String
        get() = titleDelegate

    val iconUrl: String
        get() = iconUrlDelegate

    override fun toString(): String {
        return toString0(cppSharedPtr)
    }

    private external fun getTitle0(cppSharedPtr: CppSharedPtr): String
    private external fun toString0(cppSharedPtr: CppSharedPtr): String
    private external fun getTypeCodes0(cppSharedPtr: CppSharedPtr): List<String>
    private external fun getIconUrl0(cppSharedPtr: CppSharedPtr): String

    companion object {
        @JvmStatic
        internal fun titleOf(category: PoiCategory, ptr: CppSharedPtr) = category.getTitle0(ptr)

        @JvmStatic
        internal fun typeCodesOf(category: PoiCategory, ptr: CppSharedPtr) = category.getTypeCodes0(ptr)

        @JvmStatic
        internal fun iconUrlOf(category: PoiCategory, ptr: CppSharedPtr) = category.getIconUrl0(ptr)

        init {
            System.loadLibrary("multiplatform")
        }
    }
}
