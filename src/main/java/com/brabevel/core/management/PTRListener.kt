package com.brabevel.core.management

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapWidgetFragment

/**
 * The common type of the SDK's and the map widget's listeners. The widget's advertiser hands its
 * events to every listener, so the events that its code sends to any listener are declared here.
 */
interface PTRListener {
    /** A level was picked in the widget's level selector. */
    fun onLevelSelected(mapWidget: PTRMapWidgetFragment, level: Level) {}
}
