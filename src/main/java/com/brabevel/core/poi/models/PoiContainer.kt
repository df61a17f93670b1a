/*
 * Holds a native POI container and exposes its POIs, POI groups and a copy through lazily computed
 * properties. It can be built from an existing native pointer, a single Poi or a PoiGroup, and
 * each internal constructor sets the native pointer that the list natives take.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

class PoiContainer private constructor() {

    val poiList: List<Poi> by lazy(PoiListGetter(this))
    val poiGroupList: List<PoiGroup> by lazy(PoiGroupListGetter(this))
    val copy: PoiContainer by lazy(PoiContainerWrapper(this))

    internal constructor(cppPoiContainer: CppSharedPtr) : this() {
        this.cppPoiContainer = cppPoiContainer
    }

    internal constructor(poi: Poi) : this() {
        this.cppPoiContainer = createPoiContainerFromPoi0(poi.cppSharedPtr)
    }

    internal constructor(poiGroup: PoiGroup) : this() {
        this.cppPoiContainer = createPoiContainerFromPoiGroup0(poiGroup.cppPoiGroup)
    }

    /**
     * Set by every secondary constructor; the private primary one leaves it unset, so it is only
     * reached through them.
     */
    internal lateinit var cppPoiContainer: CppSharedPtr

    private external fun createPoiContainerFromPoi0(cppPoi: CppSharedPtr): CppSharedPtr
    private external fun createPoiContainerFromPoiGroup0(cppGroupedPoi: CppSharedPtr): CppSharedPtr

    external fun getPoiList0(cppPoiContainer: CppSharedPtr): List<CppSharedPtr>
    external fun getPoiGroupList0(cppPoiContainer: CppSharedPtr): List<CppSharedPtr>

    override fun toString(): String =
            "{PoiList = ${poiList.joinToString()},\nPoiGroupList = ${poiGroupList.joinToString()}}"

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
