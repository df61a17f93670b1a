/*
 * Keeps the map's tracking mode, the modes a click cycles through, and a pause flag. Location
 * events drive it: a valid fix offers the two location modes and turns any other mode into
 * NO_TRACKING, a lost fix leaves only NOT_AVAILABLE, and a path swaps in its own modes. setMode
 * tells the map fragment's listeners at once and posts a button notice to the main thread. The
 * fragment is held weakly, so once it is gone the state still changes but nobody is told.
 */
package com.brabevel;

import static com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING;
import static com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION;
import static com.brabevel.core.map.models.MapTrackingMode.NOT_AVAILABLE;
import static com.brabevel.core.map.models.MapTrackingMode.NO_TRACKING;
import static com.brabevel.core.map.models.MapTrackingMode.OUTDOOR_PATH_TRACKING;
import static com.brabevel.core.map.models.MapTrackingMode.PATH_TRACKING;

import android.os.Handler;
import android.os.Looper;
import com.brabevel.core.map.models.MapTrackingMode;
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener;
import com.brabevel.core.map.views.PTRMapFragment;
import com.brabevel.core.map.views.PTRMapWidgetFragment;
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;

/**
 * The tracking mode of the map and the modes the button offers: none until the user's position is
 * known, then following the position (with or without the heading), or the route while a path is
 * shown. A lost fix pauses tracking until the position is valid again.
 */
public class TrackingModeWorker {
    static final List<MapTrackingMode> LOCATION_MODES =
            Collections.unmodifiableList(Arrays.asList(LOCATION_TRACKING, LOCATION_TRACKING_WITH_ROTATION));

    private final WeakReference<PTRMapWidgetFragment> fragmentRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These fields are volatile so that a value written on one thread, such as mode read later by
     * the posted updateButton, is seen by the others.
     */
    private volatile MapTrackingMode mode = NOT_AVAILABLE;
    private volatile List<MapTrackingMode> availableModes = Collections.singletonList(NOT_AVAILABLE);
    private volatile boolean paused;

    public TrackingModeWorker(PTRMapWidgetFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public MapTrackingMode currentMode() {
        return mode;
    }

    public List<MapTrackingMode> getAvailableModes() {
        return availableModes;
    }

    /** Whether the mode follows the user, paused or not. */
    public boolean isSetToTrackingMode() {
        return mode != NOT_AVAILABLE && mode != NO_TRACKING;
    }

    /** Whether the camera follows the user now. */
    public boolean isTracking() {
        return isSetToTrackingMode() && !paused;
    }

    public boolean isTrackingActive() {
        return isTracking();
    }

    public boolean isTrackingUser() {
        return isTracking();
    }

    public boolean isPathTracking() {
        return mode == PATH_TRACKING || mode == OUTDOOR_PATH_TRACKING;
    }

    /**
     * A new mode goes to the map's listeners at once; the button follows on the UI thread's next
     * pass, unless it shows the mode by then (a click refreshes the button itself).
     */
    public void setMode(MapTrackingMode newMode) {
        MapTrackingMode oldMode = mode;
        // A pause ends even when the mode stays the same, so selecting the current mode again
        // resumes tracking.
        paused = false;
        if (newMode == oldMode) return;
        mode = newMode;
        PTRMapWidgetFragment fragment = fragmentRef.get();
        PTRMapFragment mapFragment = fragment == null ? null : fragment.getMapFragment();
        if (mapFragment != null) mapFragment.advertise(new MapTrackingModeChangedNotifier(mapFragment, oldMode, newMode));
        // The button work is posted to the UI thread rather than run here. It reads mode when it
        // runs, so several quick changes produce one notice for the latest mode.
        mainHandler.post(this::updateButton);
    }

    private void updateButton() {
        PTRMapWidgetFragment fragment = fragmentRef.get();
        PTRMapTrackingModeButton button = fragment == null ? null : fragment.getMapTrackingModeButton();
        MapTrackingMode newMode = mode;
        // No notice is sent when the button already shows the mode. A non-null button also means
        // the fragment is still alive.
        if (button == null || button.getState() == newMode) return;
        MapTrackingMode oldMode = button.getState();
        // Only TrackingModeEventsListener receivers are told, with the button's shown state as the
        // old mode. The lambda returns Unit.INSTANCE because it implements a Kotlin function type.
        fragment.advertise(listener -> {
            if (listener instanceof TrackingModeEventsListener) {
                ((TrackingModeEventsListener) listener).onMapTrackingModeButtonStateChanged(button, oldMode, newMode);
            }
            return Unit.INSTANCE;
        });
    }

    public void setAvailableModes(List<MapTrackingMode> modes) {
        // The list is copied into an unmodifiable one, so later changes to the caller's list do
        // not reach nextMode.
        availableModes = Collections.unmodifiableList(new ArrayList<>(modes));
    }

    /** The modes of a path: a tracking mode that is no longer offered becomes the first one offered. */
    public void setTrackingModes(List<MapTrackingMode> modes) {
        setAvailableModes(modes);
        // For example, in LOCATION_TRACKING, receiving [PATH_TRACKING, OUTDOOR_PATH_TRACKING]
        // switches to PATH_TRACKING. In NO_TRACKING the mode stays, and an empty list keeps the
        // current mode.
        if (isSetToTrackingMode() && !modes.contains(mode) && !modes.isEmpty()) setMode(modes.get(0));
    }

    /** The position became valid (tracking goes on) or not (it pauses). */
    public void setGeoValid(boolean isGeoValid) {
        paused = !isGeoValid;
    }

    public void pauseTracking() {
        paused = true;
    }

    /** The user chose what the map shows: the camera stops following. */
    public void stopTracking() {
        if (isSetToTrackingMode()) setMode(NO_TRACKING);
    }

    /** The user's position is known: it can be followed, if it lies on the map. */
    public void onLocationDetected(boolean isValidLocation) {
        if (!isValidLocation) {
            onLocationLost();
            return;
        }
        setAvailableModes(LOCATION_MODES);
        // For example, PATH_TRACKING or NOT_AVAILABLE becomes NO_TRACKING. LOCATION_TRACKING stays
        // without a call to setMode, so a pause is kept.
        if (!LOCATION_MODES.contains(mode)) setMode(NO_TRACKING);
    }

    public void onLocationLost() {
        setAvailableModes(Collections.singletonList(NOT_AVAILABLE));
        setMode(NOT_AVAILABLE);
    }

    /** The user asked for tracking: a pause ends. */
    public void onButtonClicked() {
        paused = false;
    }

    /** The mode a click turns to: the offered mode after the current one, or null when none is offered. */
    public MapTrackingMode nextMode() {
        List<MapTrackingMode> modes = availableModes;
        if (modes.isEmpty() || modes.contains(NOT_AVAILABLE)) return null;
        // With the two location modes: from NO_TRACKING, indexOf gives -1, so the next mode is
        // index 0, LOCATION_TRACKING. From LOCATION_TRACKING it is index 1. From the rotating
        // mode, (1 + 1) % 2 wraps to 0, so a click never leads back to NO_TRACKING.
        return modes.get((modes.indexOf(mode) + 1) % modes.size());
    }
}
