/*
 * Kotlin front for a native obstacle manager: listener registration goes through the shared native
 * registry base, and site content checks pass the held native reference with the site's internal
 * identifier to the native library.
 */
package com.brabevel.core.obstacle.impl

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.management.models.Site
import com.brabevel.core.obstacle.ObstacleManager
import com.brabevel.core.util.CppSharedPtr

internal class ObstacleManagerImpl(cppObstacleManager: CppSharedPtr) : NativeListenerRegistry<ObstacleManager.Listener>(cppObstacleManager), ObstacleManager {

    override fun hasContentForSite(site: Site): Boolean {
        return hasContentForSite0(nativeRef, site.internalIdentifier)
    }

    private external fun hasContentForSite0(nativeRef: CppSharedPtr, siteId: Int): Boolean

    override external fun a(nativeRef: CppSharedPtr, listener: ObstacleManager.Listener): CppSharedPtr

    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    companion object {
        init {
            // Runs when the class is first initialized, so the native methods are bound before any
            // call reaches them.
            System.loadLibrary("multiplatform")
        }
    }
}
