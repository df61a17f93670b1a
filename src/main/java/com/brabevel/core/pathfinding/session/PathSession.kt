/*
 * Wraps a native path session and relays its callbacks. The core calls the private on* methods,
 * and each one updates currentPath or state before notifying listeners, so a listener reading the
 * session sees the new value. abort only asks the core to end the session; state changes when the
 * core reports the change.
 */
package com.brabevel.core.pathfinding.session

import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the user's position to the nearest destination: as the position moves, the core reports
 * each new path, the live direction and state changes, up to arrival.
 */
class PathSession(val cppSharedPtr: CppSharedPtr) {
    /**
     * Copy-on-write, so listeners can be added or removed while a callback iterates; addIfAbsent
     * keeps each listener only once.
     */
    private val listeners = CopyOnWriteArrayList<PathSessionListener>()

    @Volatile
    var currentPath: Path? = null
        private set

    @Volatile
    var state: PathSessionState = PathSessionState.Navigating
        private set

    /** The destination that the current path leads to. */
    val destination: LocationAware?
        get() = currentPath?.destination

    fun addListener(listener: PathSessionListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: PathSessionListener) {
        listeners.remove(listener)
    }

    /** Ends the session; the listeners hear Aborted. */
    fun abort() {
        abort0(cppSharedPtr)
    }

    /** Called by the core with each new path. */
    private fun onPathCalculated(path: Path) {
        currentPath = path
        listeners.forEach { it.onPathSessionCalculatedPath(this, path) }
    }

    /** Called by the core with each new live direction. */
    private fun onLiveDirection(liveDirection: LiveDirection) {
        listeners.forEach { it.onPathSessionCalculatedLiveDirection(this, liveDirection) }
    }

    /** Called by the core when the session's state changes. */
    private fun onStateChanged(newState: Int) {
        // newState is an ordinal into PathSessionState, so 1 gives Paused, and both sides must
        // keep the same order.
        val value = PathSessionState.values()[newState]
        state = value
        listeners.forEach { it.onPathSessionUpdatedState(this, value) }
    }

    private external fun abort0(cppSharedPtr: CppSharedPtr)

    companion object {
        // Loads the native library when the class is initialized, before abort0 can be called.
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
