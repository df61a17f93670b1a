/*
 * Forwards Pointr state changes to a Flutter event channel as strings from
 * PointrUtils.getStateString. It registers its listener on the Pointr instance when Flutter starts
 * listening and removes it on cancel.
 */
package za.co.obvelin.pointr_flutter.event

import android.app.Activity

import com.brabevel.core.management.Pointr
import com.brabevel.core.management.interfaces.PointrListener

import io.flutter.plugin.common.EventChannel

import za.co.obvelin.pointr_flutter.util.PointrUtils

class StateEventHandler(private val activity: Activity) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    private val pointrStateListener = PointrListener {
        // Null states are ignored, and the rest are converted and sent on the UI thread.
        it?.let { state ->
            activity.runOnUiThread {
                eventSink?.success(PointrUtils.getStateString(state))
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        Pointr.getPointr()?.addListener(pointrStateListener)

    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        Pointr.getPointr()?.removeListener(pointrStateListener)
    }
}
