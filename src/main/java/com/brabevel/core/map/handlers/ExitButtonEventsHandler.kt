/*
 * An open base with an empty default, so hosts subclass it and override only the exit callback.
 */
package com.brabevel.core.map.handlers

import android.widget.TextView
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.PTRMapWidgetFragment

/** Told when the widget's exit button is tapped; the host decides what leaving means. */
open class ExitButtonEventsHandler : PTRListener {
    open fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {}
}
