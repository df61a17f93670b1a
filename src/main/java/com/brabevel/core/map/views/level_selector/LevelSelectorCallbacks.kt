/*
 * Function objects that forward level selector events. The first two run over the widget's
 * listeners and reach only LevelSelectorEventListener ones; the third passes a tapped row's model
 * to the adapter's clickListener.
 */
package com.brabevel.core.map.views.level_selector

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel

/** A row of the expanded level selector was tapped. */
internal class LevelClickCallback(private val view: LevelSelectorView, private val model: LevelViewModel) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? LevelSelectorEventListener)?.onLevelSelected(view, model)
    }
}

/** The collapsed level selector was tapped. */
internal class LevelSelectorAdvertiseCallback(private val view: LevelSelectorView) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? LevelSelectorEventListener)?.onLevelSelectorClicked(view)
    }
}

/** Hands a tapped row's level to the adapter's listener. */
internal class LevelItemClickListener(private val adapter: LevelAdapter) : (LevelViewModel) -> Unit {
    /**
     * adapter.clickListener is read at each tap, so replacing it on the adapter affects later
     * taps.
     */
    override fun invoke(model: LevelViewModel) = adapter.clickListener.onLevelClicked(model)
}
