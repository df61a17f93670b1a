/*
 * Builds the level selector's list models and hands selector refreshes to the fragment's
 * map-loaded task handler.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.positioning.model.CalculatedLocation

class LevelSelectorHelper {
  companion object {
    /**
     * Reverses the building's level order and flags each level for whether it equals the user's
     * level and the selected level. A null building or null levels list gives an empty list.
     */
    fun buildLevelModels(
      building: Building?, selectedLevel: Level?, userLocation: CalculatedLocation?
    ): List<LevelViewModel> = if (building == null) emptyList()
    else building.levels?.reversed()?.map { level ->
      LevelViewModel(level, userLocation?.level == level, selectedLevel == level)
    } ?: emptyList()
  }

  fun requestLevelsUpdate(
    fragment: PTRMapWidgetFragment?,
    level: Level?,
    location: CalculatedLocation?,
    callback: ((String?) -> Unit)?
  ) {
    // Does nothing when the fragment or its handler is null; otherwise the handler decides when
    // the updater runs.
    fragment?.mapDidEndLoadingTaskHandler?.handle(
      LevelSelectorUpdater(
        fragment = fragment,
        helper = this,
        level = level,
        location = location,
        callback = callback
      )
    )
  }
}
