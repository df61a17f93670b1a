/*
 * Turns a Google Play services geofencing broadcast into a list of geofence request ids plus a
 * transition code, and hands them to every registered listener. handleBroadcast drops events that
 * report an error or that arrive while Pointr is absent or OFF.
 * handleReceivedEventAndPassToListeners then keeps only enter and exit transitions and collects
 * the ids. notifyEvent starts one new thread per listener. Listeners live in a static set, so
 * registrations outlive any single receiver instance and are shared by all of them.
 */
package com.brabevel.core.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GpsGeofenceBroadcastReceiver extends PointrBroadcastReceiver {

    public interface Listener {
        void onGeofenceEvent(List<String> geofenceIds, int geofenceTransition);
    }

    /**
     * A copy-on-write set lets a broadcast iterate over listeners while other threads add or
     * remove them; adding the same listener twice keeps one entry.
     */
    private static final Set<Listener> geofenceListeners = new CopyOnWriteArraySet<>();

    public GpsGeofenceBroadcastReceiver() {
    }

    public static void addStaticListener(Listener listener) {
        geofenceListeners.add(listener);
    }

    private void handleReceivedEventAndPassToListeners(GeofencingEvent event) {
        int geofenceTransition = event.getGeofenceTransition();
        // Dwell and any other transition code stop here, so listeners only ever receive enter or
        // exit.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Plog.w("The geofence event is not of the recorded events");
            return;
        }

        List<Geofence> triggeredGeofenceList = event.getTriggeringGeofences();
        final List<String> triggeredGeofenceIdList = new ArrayList<>();
        for (Geofence triggeredGeofence : triggeredGeofenceList) {
            triggeredGeofenceIdList.add(triggeredGeofence.getRequestId());
        }
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Plog.v("Google geofence event is enter");
        } else {
            Plog.v("Google geofence event is exit");
        }

        Plog.v("The ids of the triggered geofences are : " + triggeredGeofenceIdList.toString());

        notifyEvent(triggeredGeofenceIdList, geofenceTransition);
    }

    private void notifyEvent(List<String> triggeredGeofenceIdList, int geofenceTransition) {
        for (final Listener listener : geofenceListeners) {
            // Each listener gets its own thread, so a slow listener does not hold up the others;
            // the order in which listeners run is not fixed, and all of them share the same id
            // list.
            new Thread(() -> {
                try {
                    listener.onGeofenceEvent(triggeredGeofenceIdList, geofenceTransition);
                    Plog.v("Done notifying" + listener.getClass().getSimpleName());
                }
                catch (Exception e) {
                    Plog.w("Exception while notifying - " + e.getMessage());
                }
            }).start();
        }
    }

    public static void removeStaticListener(Listener listener) {
        geofenceListeners.remove(listener);
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Plog.e("Geofencing event has error. The error code is: " + geofencingEvent.getErrorCode());
            return;
        }

        Plog.v("Got the google geofence event");
        // Events received while Pointr is null or OFF are logged and discarded, not queued for
        // later.
        if(Pointr.getPointr() != null && Pointr.getPointr().getState() != Pointr.State.OFF) {
            handleReceivedEventAndPassToListeners(geofencingEvent);
        }
        else {
            Plog.w("Pointr is not running, cannot do GPS geofencing");
        }
    }
}
