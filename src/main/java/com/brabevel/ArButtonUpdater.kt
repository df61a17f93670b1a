/*
 * Keeps the map widget's AR button in step with AR availability. Invoking an instance posts work
 * to the fragment's executor. That work reads the view binding and sets the button's enabled state
 * and icon.
 */
package com.brabevel

import com.brabevel.core.R
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog

internal class ArButtonUpdater(
  private val fragment: PTRMapWidgetFragment,
  private val isArGuidanceAvailable: Boolean,
  private val arWorker: ArWorker
) : () -> Unit {

  fun dispatchUpdate() {
    fragment.executor.runOnUiThread { updateArButton(fragment, isArGuidanceAvailable, arWorker) }
  }

  override fun invoke() = dispatchUpdate()

  private companion object {
    private fun updateArButton(
      fragment: PTRMapWidgetFragment, isArGuidanceAvailable: Boolean, arWorker: ArWorker
    ) {
      // With no binding the error is only logged and the button is left untouched.
      val mapWidgetBinding = fragment.mapWidgetBinding ?: run {
        Plog.e("ViewBinding is null")
        return
      }
      // True only when guidance is available and the config flag is true; an empty fragmentRef or
      // a null widgetConfig counts as false.
      val canShowButton = isArGuidanceAvailable &&
        arWorker.fragmentRef.get()?.widgetConfig?.isAugmentingRealityEnabled == true
      with (mapWidgetBinding.arButton) {
        isEnabled = canShowButton
        setImageResource(
          if (canShowButton) R.drawable.ic_ar_button_activated else R.drawable.ic_ar_button
        )
      }
    }
  }
}
