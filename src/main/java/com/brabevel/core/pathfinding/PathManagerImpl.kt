/*
 * Kotlin front for the native path manager: each call records SDK use and forwards to a native
 * method with the held native pointer, turning a site or mode into the integer the native side
 * takes. Starting a session checks the destination list first and, when the native side returns no
 * session, reports an analytics failure whose reason is derived from the first destination.
 */
package com.brabevel.core.pathfinding

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.analytics.notifyPathSessionFailedToInitialise
import com.brabevel.core.analytics.notifySDKUse
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Site
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr

internal class PathManagerImpl(private val cppPathManager: CppSharedPtr) : NativeListenerRegistry<PathManager.Listener>(cppPathManager), PathManager {
    override fun calculatePath(source: LocationAware, destinations: List<LocationAware>): Path? {
        notifySDKUse()
        // The result is nullable, so callers must handle the case where no path comes back.
        return calculatePath0(cppPathManager, source, destinations)
    }

    /**
     * Passes no source, leaving the starting point to the native side.
     */
    override fun calculatePath(destinations: List<LocationAware>): Path? {
        notifySDKUse()
        return calculatePathWithoutSource0(cppPathManager, destinations)
    }

    override fun startPathSession(destinations: List<LocationAware>): PathSession? {
        // An empty list returns null before any native call or SDK-use notification.
        if (destinations.isEmpty()) {
            Plog.w("Please provide a non destination list to start PathSession")
            return null
        }
        val session = startPathSession0(cppPathManager, destinations)
        notifySDKUse()
        // A null session triggers a failure report, but null is still returned to the caller.
        if (session == null) {
            notifyPathSessionFailedToInitialise(
                failureReason = PTRPathFailure.getPTRPathFailure(destination = destinations.first()).type,
                sourceLocation = Pointr.pointr?.positionManager?.currentCalculatedLocation,
                destination = destinations.first())
        }
        return session
    }

    /**
     * Delegates to the list overload with the container's POI list, so an empty container also
     * gives null with a warning.
     */
    override fun startPathSession(destination: PoiContainer): PathSession? {
        notifySDKUse()
        return startPathSession(destinations = destination.poiList)
    }

    override fun getApproximateDistance(first: LocationAware, second: LocationAware): Double {
        notifySDKUse()
        return getApproximateDistance0(cppPathManager, first, second)
    }

    override fun isReadyForSite(site: Site): Boolean {
        notifySDKUse()
        // The native side takes the site's internal identifier rather than the Site object.
        return isReadyForSite0(cppPathManager, site.internalIdentifier)
    }

    override fun setCurrentMode(newMode: PathFindingMode) {
        // EASY becomes 1, ACCESSIBLE 2, and any other mode 0; the native side receives only this
        // integer.
        val mode = when (newMode) {
            PathFindingMode.EASY -> 1
            PathFindingMode.ACCESSIBLE -> 2
            else -> 0
        }
        notifySDKUse()
        setCurrentMode0(cppPathManager, mode)
    }

    private external fun startPathSession0(ptrPathManager: CppSharedPtr, destinations: List<LocationAware>): PathSession?
    private external fun calculatePath0(ptrPathManager: CppSharedPtr, source: LocationAware, destinations: List<LocationAware>): Path?
    private external fun calculatePathWithoutSource0(ptrPathManager: CppSharedPtr, destinations: List<LocationAware>): Path?
    private external fun getApproximateDistance0(ptrPathManager: CppSharedPtr, first: LocationAware, second: LocationAware): Double
    private external fun isReadyForSite0(ptrPathManager: CppSharedPtr, siteId: Int): Boolean
    private external fun setCurrentMode0(ptrPathManager: CppSharedPtr, mode: Int)

    override external fun a(nativeRef: CppSharedPtr, listener: PathManager.Listener): CppSharedPtr
    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
