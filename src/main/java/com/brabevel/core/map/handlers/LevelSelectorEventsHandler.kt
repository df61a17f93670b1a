/*
 * Forwards level-selector taps to a map widget fragment held through a weak reference, and does
 * nothing once that fragment has been collected. Each event waits for the map to finish loading
 * and then runs on the UI thread. A chosen level may switch the map and notify listeners, and a
 * tap on the selector expands its choices.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.level_selector.LevelSelectorView
import java.lang.ref.WeakReference

open class LevelSelectorEventsHandler(fragment: PTRMapWidgetFragment) : LevelSelectorEventListener {

    private val fragmentRef = WeakReference(fragment)

    override fun onLevelSelected(
        levelSelectorView: LevelSelectorView,
        levelViewModel: LevelViewModel
    ) {
        fragmentRef.get()?.also { fragment ->
            fragment.mapDidEndLoadingTaskHandler.handle {
                fragment.executor.runOnUiThread {
                    // A selection acts if its level differs from the selector's current choice or
                    // from the fragment's level: it stops tracking, shows the level and tells
                    // listeners; picking the level already shown on both does none of this.
                    if (levelViewModel.level != levelSelectorView.selectedLevelModel?.level || fragment.level != levelViewModel.level) {
                        fragment.mapFragment?.trackingModeWorker?.stopTracking()
                        fragment.mapFragment?.show(levelViewModel.level, false)
                        fragment.advertise { listener ->
                            listener.onLevelSelected(fragment, levelViewModel.level)
                        }
                    }
                    // The choices collapse after every selection, whether or not the level
                    // changed.
                    levelSelectorView.collapseSelections()
                }
            }
        }
    }

    override fun onLevelSelectorClicked(levelSelectorView: LevelSelectorView) {
        fragmentRef.get()?.also { fragment ->
            fragment.mapDidEndLoadingTaskHandler.handle {
                fragment.executor.runOnUiThread {
                    levelSelectorView.expandSelections()
                }
            }
        }
    }
}
