package com.brabevel.core.map.views

import com.brabevel.core.management.models.Building
import com.brabevel.core.map.models.PTRError

internal class ShowLevelBuildingFallbackAction(
    private val fragment: PTRMapWidgetFragment,
    private val building: Building?,
    private val animationType: PTRMapAnimationType,
    private val callback: (PTRError?) -> Unit
) : () -> Unit {
    
    /**
     * building must be non-null when this runs; a null building throws.
     */
    override fun invoke() { fragment.showBuilding(building!!, animationType, callback) }
}
