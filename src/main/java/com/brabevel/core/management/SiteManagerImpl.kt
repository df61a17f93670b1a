/*
 * Answers every site query by calling into the native core through the handle inherited from
 * NativeListenerRegistry, keeping nothing on this side. Each read of sites or outdoorBuilding
 * therefore crosses into native code again. The registry's native listener hooks are implemented
 * here as externals, and the companion loads the native library so they bind.
 */
package com.brabevel.core.management

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr

internal class SiteManagerImpl(cppSiteManager: CppSharedPtr) :
    NativeListenerRegistry<SiteManager.Listener>(cppSiteManager), SiteManager {

    override val sites: List<Site>
        get() = getSites0(nativeRef)

    override val outdoorBuilding: Building?
        get() = getOutdoorBuilding0(nativeRef)

    override fun getSite(internalIdentifier: Int): Site? = getSite0(nativeRef, internalIdentifier)

    /**
     * The text identifier has its own native lookup rather than going through the numeric one.
     */
    override fun getSite(externalIdentifier: String): Site? = getSiteWithExternalIdentifier0(nativeRef, externalIdentifier)

    private external fun getOutdoorBuilding0(nativeRef: CppSharedPtr): Building?
    private external fun getSites0(nativeRef: CppSharedPtr): List<Site>
    private external fun getSite0(nativeRef: CppSharedPtr, internalIdentifier: Int): Site?
    private external fun getSiteWithExternalIdentifier0(nativeRef: CppSharedPtr, externalIdentifier: String): Site?

    override external fun a(nativeRef: CppSharedPtr, listener: SiteManager.Listener): CppSharedPtr
    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
