/*
 * Deferred action that, when invoked, asks the path calculator for a path for the given point of
 * interest and fragment, passing the callback through.
 */
package com.brabevel

import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi

internal class PoiActionRunnable(
  private val poi: Poi,
  private val fragment: PTRMapWidgetFragment,
  private val pathCalculator: PathCalculator,
  private val callback: (Any?, Any?) -> Unit
): () -> Unit {

  override fun invoke() {
    pathCalculator.calculatePath(fragment, poi, callback)
  }
}
