/*
 * Each event is a callable that is applied to one widget listener at a time. A listener that does
 * not implement the event's interface is skipped by the safe cast.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PathFindingEventsListener
import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState

// The events of the path session that PathDisplayController shows, for the widget's listeners.

internal object PathClearedEvent : (PTRListener) -> Unit {
    /**
     * An object, since clearing the path carries no data.
     */
    override fun invoke(listener: PTRListener) {
        (listener as? PathFindingEventsListener)?.onPathCleared()
    }
}

/**
 * Goes to PathFindingEventsListener, like the cleared and state-change events.
 */
internal class PathSessionStartedEvent(private val session: PathSession) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? PathFindingEventsListener)?.onPathSessionStarted(session)
    }
}

/**
 * Captures the session and its new state together, so every listener gets the state that was
 * current when the event was built.
 */
internal class SessionStateChangedEvent(private val session: PathSession, private val state: PathSessionState) :
    (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? PathFindingEventsListener)?.onPathSessionStateChanged(session, state)
    }
}

/**
 * Path updates, here and in LiveDirectionEvent, go to PathUpdatesEventsListener instead.
 */
internal class PathCalculatedEvent(private val session: PathSession, private val path: Path) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? PathUpdatesEventsListener)?.onPathCalculated(session, path)
    }
}

internal class LiveDirectionEvent(private val session: PathSession, private val liveDirection: LiveDirection) :
    (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? PathUpdatesEventsListener)?.onLiveDirection(session, liveDirection)
    }
}
