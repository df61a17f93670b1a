/*
 * Answers graph-content queries for a site and manages listeners by delegating both to native
 * code, with registration handled through NativeListenerRegistry; the companion loads the native
 * library when the class is initialized, before any external call can run.
 */
package com.brabevel.core.graph.impl

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.graph.GraphManager
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr

/** Native-backed [GraphManager] that reports whether graph content exists for a site */
class GraphManagerImpl(cppGraphManager: CppSharedPtr) : NativeListenerRegistry<GraphManager.Listener>(cppGraphManager),
        GraphManager {
    companion object {
        init {
            // Load the native library
            System.loadLibrary("multiplatform")
        }
    }

    /**
     * Only the site's integer internal identifier crosses into native code.
     */
    override fun hasContentForSite(site: Site) = hasContentForSite0(nativeRef, site.internalIdentifier)
    private external fun hasContentForSite0(nativeRef: CppSharedPtr, siteId: Int): Boolean

    override external fun a(nativeRef: CppSharedPtr, listener: GraphManager.Listener): CppSharedPtr
    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
