/*
 * Stores a site id, building id, animation type and completion so that fragment.showBuilding can
 * be run later.
 */
package com.brabevel.core.map.views

internal class ShowLevelDismissAction(
    private val type: PTRMapAnimationType,
    private val fragment: PTRMapWidgetFragment,
    private val siteId: String,
    private val buildingId: String,
    private val completion: (String?) -> Unit
) : () -> Unit {

    override fun invoke() {
        fragment.showBuilding(siteId, buildingId, type, completion)
    }

}
