/*
 * Relays the core's positioning callbacks to listeners on the calling thread and keeps the last
 * calculated location for polling. A new location replaces the cached one and a loss clears it,
 * while fading leaves it in place. The copy-on-write list lets a listener unregister during a
 * callback.
 */
package com.brabevel.core.management;

import com.brabevel.core.management.models.Level;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the positions that the core calculates on to its listeners. */
public class PositionManager {
    public interface Listener {
        void onPositionManagerCalculatedLocation(CalculatedLocation location);

        void onPositionManagerPositionIsFading();

        void onPositionManagerPositionIsLost();

        void onPositionManagerDetectedPositionLevelChange(Level level);

        void onPositionManagerPositioningServiceStateChangedTo(PositioningTypes.PositioningServiceState state);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null before the first location and after a loss; volatile so that a poll on another thread
     * sees the latest write.
     */
    private volatile CalculatedLocation currentCalculatedLocation;

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public CalculatedLocation getCurrentCalculatedLocation() {
        return currentCalculatedLocation;
    }

    /** Called by the core with each position it calculates. */
    private void onCalculatedLocation(CalculatedLocation location) {
        // Stored before notifying, so a listener that polls in its callback sees the new value.
        currentCalculatedLocation = location;
        for (Listener listener : listeners) listener.onPositionManagerCalculatedLocation(location);
    }

    /** Called by the core when the position fades: no fresh signal for a while. */
    private void onPositionIsFading() {
        for (Listener listener : listeners) listener.onPositionManagerPositionIsFading();
    }

    /** Called by the core when it has lost the position: there is none until the next one. */
    private void onPositionIsLost() {
        // Cleared before notifying, so a poll inside the callback returns null.
        currentCalculatedLocation = null;
        for (Listener listener : listeners) listener.onPositionManagerPositionIsLost();
    }

    /** Called by the core when the position moves to another level. */
    private void onLevelChange(Level level) {
        for (Listener listener : listeners) listener.onPositionManagerDetectedPositionLevelChange(level);
    }
}
