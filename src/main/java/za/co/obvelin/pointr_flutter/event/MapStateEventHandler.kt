/*
 * Streams MapViewState changes to a Flutter event channel as their names, posting each send to the
 * activity's UI thread; onListen and onCancel set and clear the sink.
 */
package za.co.obvelin.pointr_flutter.event

import android.app.Activity

import io.flutter.plugin.common.EventChannel

import za.co.obvelin.pointr_flutter.enums.MapViewState

class MapStateEventHandler(private val activity: Activity) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    var currentState: MapViewState = MapViewState.NONE
        private set

    fun sinkEvent(state: MapViewState) {
        // currentState updates even when no listener is attached, so callers can still read the
        // latest state.
        currentState = state
        activity.runOnUiThread {
            eventSink?.success(
                    state.toString()
            )
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
