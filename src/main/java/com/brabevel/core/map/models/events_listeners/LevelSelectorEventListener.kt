/*
 * Events of the level selector: a level chosen, given as its view model, or a click on the
 * selector itself. Both must be implemented.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.level_selector.LevelSelectorView

interface LevelSelectorEventListener : PTRListener {
    fun onLevelSelected(levelSelectorView: LevelSelectorView, levelViewModel: LevelViewModel)

    fun onLevelSelectorClicked(levelSelectorView: LevelSelectorView)
}
