package com.brabevel.core.map.views

/**
 * Shows the building by its site and building ids, passing the caller's completion through.
 */
internal class ShowLevelDismissAction(type: PTRMapAnimationType, fragment: PTRMapWidgetFragment, siteId: String, buildingId: String, function: (String?) -> Unit) : () -> Unit {
    private var type: PTRMapAnimationType = type
    private var fragment: PTRMapWidgetFragment = fragment
    private var siteId: String = siteId
    private var buildingId: String = buildingId
    private var function: (String?) -> Unit = function

    override fun invoke() {
        fragment.showBuilding(siteId, buildingId, type, function)
    }

}
