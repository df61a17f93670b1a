/*
 * Refreshes the level selector on the UI thread. Invoking it posts updateLevelSelector to the
 * fragment's executor. That method rebuilds the level models from the fragment's current building
 * and reports to the optional callback: an error message if the binding is gone, otherwise null
 * once the list is updated.
 */
package com.brabevel

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation

internal class LevelSelectorUpdater(
  private val fragment: PTRMapWidgetFragment,
  private val helper: LevelSelectorHelper,
  private val level: Level?,
  private val location: CalculatedLocation?,
  private val callback: ((String?) -> Unit)?
) : () -> Unit {

  fun schedule() {
    fragment.executor.runOnUiThread { updateLevelSelector(fragment, helper, level, location, callback) }
  }

  override fun invoke() = schedule()

  private companion object {
    private fun updateLevelSelector(
      fragment: PTRMapWidgetFragment,
      helper: LevelSelectorHelper,
      level: Level?,
      location: CalculatedLocation?,
      callback: ((String?) -> Unit)?
    ) {
      // Without a binding the callback gets an error string and the view is not touched.
      val mapWidgetBinding = fragment.mapWidgetBinding ?: run {
        Plog.e("ViewBinding is null")
        callback?.invoke("MapWidgetBinding is null")
        return
      }

      // The building comes from the fragment's current level, not from the level argument, so the
      // requested level may be absent from the list.
      val building = fragment.level?.building
      val levelModels = LevelSelectorHelper.buildLevelModels(building, level, location)

      with(mapWidgetBinding.levelSelectorView) {
        updateLevelsList(levelModels)

        // A selection is set only when the view has none and a level was requested; an existing
        // selection stays even if it differs from level.
        if (selectedLevelModel == null && level != null) {
          val selectedLevelModel = LevelViewModel(
            level = level,
            isUserOnLevel = location?.level == level,
            isSelected = true
          )
          setSelectedLevelModel(selectedLevelModel)
        }
      }

      callback?.invoke(null)
    }
  }
}
