/*
 * Streams location-sharing connection states to a Flutter event channel only while activated.
 * onListen sets the sink and onCancel clears it, and each send is posted to the activity's UI
 * thread.
 */
package za.co.obvelin.pointr_flutter.event

import android.app.Activity

import io.flutter.plugin.common.EventChannel

import za.co.obvelin.pointr_flutter.enums.LocationSharingConnectionState

class LocationSharingEventHandler(private val activity: Activity) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    var active: Boolean = false
        private set
    var currentState: LocationSharingConnectionState = LocationSharingConnectionState.NONE
        private set

    fun activate() {
        active = true
    }

    fun deactivate() {
        active = false
    }

    fun sinkEvent(state: LocationSharingConnectionState) {
        // When inactive, the state is neither recorded in currentState nor sent.
        if (active) {
            currentState = state
            activity.runOnUiThread {
                eventSink?.success(
                        state.toString()
                )
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
