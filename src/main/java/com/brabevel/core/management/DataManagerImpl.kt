/*
 * Forwards the data-manager calls to the native core through the handle inherited from
 * NativeListenerRegistry, naming each site by its internal number. The registry's native listener
 * hooks are implemented here as externals. The companion loads the native library so that these
 * externals can bind.
 */
package com.brabevel.core.management

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr

internal class DataManagerImpl(cppDataManager: CppSharedPtr) :
    NativeListenerRegistry<DataManager.Listener>(cppDataManager), DataManager {

    override fun loadDataForSite(site: Site) = loadDataForSite0(nativeRef, site.internalIdentifier)

    override fun isSiteContentReady(site: Site) = isSiteContentReady0(nativeRef, site.internalIdentifier)

    private external fun loadDataForSite0(nativeRef: CppSharedPtr, siteId: Int)
    private external fun isSiteContentReady0(nativeRef: CppSharedPtr, siteId: Int): Boolean

    override external fun a(nativeRef: CppSharedPtr, listener: DataManager.Listener): CppSharedPtr
    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
