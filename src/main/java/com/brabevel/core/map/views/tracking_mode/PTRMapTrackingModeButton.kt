/*
 * Shows the map tracking mode as an icon and forwards clicks. Setting state or calling updateUi
 * refreshes the icon at once. offersRoute overrides the state's icon with the path icon, while the
 * content description always follows state.
 */
package com.brabevel.core.map.views.tracking_mode

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference

/**
 * The tracking-mode button: its icon shows the mode, and a click, while the widget uses the button,
 * reaches the widget's TrackingModeEventsListener.
 */
class PTRMapTrackingModeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageButton(context, attrs) {

    var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null

    /** Whether the widget uses the button: clicks go nowhere until then. */
    var componentEnabled = false

    /**
     * A property initializer doesn't run the custom setter, so init calls refreshIcon to show the
     * NOT_AVAILABLE icon from the start.
     */
    var state: MapTrackingMode = MapTrackingMode.NOT_AVAILABLE
        set(value) {
            field = value
            refreshIcon()
        }

    private var offersRoute = false

    init {
        refreshIcon()
        setOnClickListener {
            if (componentEnabled) advertiser?.get()?.advertise { (it as? TrackingModeEventsListener)?.onClick() }
        }
    }

    /** [offersRoute]: a route is followed but the camera has left it; the button offers to go back. */
    fun updateUi(offersRoute: Boolean) {
        this.offersRoute = offersRoute
        refreshIcon()
    }

    private fun refreshIcon() {
        setImageResource(
            if (offersRoute) R.drawable.ic_tracking_mode_path
            else when (state) {
                MapTrackingMode.NOT_AVAILABLE -> R.drawable.ic_tracking_mode_not_available
                MapTrackingMode.NO_TRACKING -> R.drawable.ic_tracking_mode_none
                MapTrackingMode.LOCATION_TRACKING -> R.drawable.ic_tracking_mode_location
                MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION -> R.drawable.ic_tracking_mode_rotation
                MapTrackingMode.PATH_TRACKING, MapTrackingMode.OUTDOOR_PATH_TRACKING -> R.drawable.ic_tracking_mode_path
            }
        )
        // Describes state, not offersRoute, so it can differ from the icon shown.
        contentDescription = context.getString(state.visibleNameResourceId)
    }
}
