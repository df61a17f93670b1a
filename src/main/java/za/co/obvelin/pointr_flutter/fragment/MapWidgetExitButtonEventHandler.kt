/*
 * Adapts the map widget's exit-button callback to the plugin's own handler: each exit click calls
 * sinkEvent, and the widget and button arguments are ignored.
 */
package za.co.obvelin.pointr_flutter.fragment

import android.widget.TextView
import com.brabevel.core.map.handlers.ExitButtonEventsHandler
import com.brabevel.core.map.views.PTRMapWidgetFragment
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler

class MapWidgetExitButtonEventHandler(private val mapExitButtonEventHandler: MapExitButtonEventHandler) : ExitButtonEventsHandler() {
    override fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {
        mapExitButtonEventHandler.sinkEvent()
    }
}
