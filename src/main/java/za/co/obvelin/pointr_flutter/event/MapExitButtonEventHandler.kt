/*
 * Sends true on a Flutter event channel each time sinkEvent is called, posting the send to the
 * activity's UI thread; calls made with no listener attached are dropped.
 */
package za.co.obvelin.pointr_flutter.event

import android.app.Activity

import io.flutter.plugin.common.EventChannel

class MapExitButtonEventHandler(private val activity: Activity) : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    fun sinkEvent() {
        activity.runOnUiThread {
            eventSink?.success(true)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
