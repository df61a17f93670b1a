/*
 * Wraps a native group pointer and reads its pois, title, type and description through native
 * calls, each fetched once on first access.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

class PoiGroup(internal val cppPoiGroup: CppSharedPtr) {

    val poiList: List<Poi> by lazy {
        // A null native list gives an empty list, and each returned pointer becomes its own Poi.
        getPoiList0(cppPoiGroup)?.map { Poi(it) } ?: emptyList()
    }

    val name: String by lazy {
        getTitle0(cppPoiGroup) ?: ""
    }

    val type: String? by lazy {
        getType0(cppPoiGroup)
    }

    val description: String by lazy {
        getDescription0(cppPoiGroup) ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is PoiGroup) {
            return false
        }

        // Equality compares only the wrapped pointers, not the cached values.
        return this.cppPoiGroup == other.cppPoiGroup
    }

    override fun hashCode(): Int {
        // Folds the upper 32 bits of the pointer value into the lower ones before truncating to
        // Int.
        return (cppPoiGroup.get() xor (cppPoiGroup.get() ushr 32)).toInt()
    }

    override fun toString(): String {
        return "Poi (name=$name,description=$description,type=$type)"
    }

    private external fun getPoiList0(cppPoiGroup: CppSharedPtr): List<CppSharedPtr>?
    private external fun getTitle0(cppPoiGroup: CppSharedPtr): String?
    private external fun getDescription0(cppPoiGroup: CppSharedPtr): String?
    private external fun getType0(cppPoiGroup: CppSharedPtr): String?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }

}
