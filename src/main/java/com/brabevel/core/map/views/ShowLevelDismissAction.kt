package com.brabevel.core.map.views

/**
 * Shows the building by its site and building ids, passing the caller's completion through.
 */
internal class ShowLevelDismissAction(type: PTRMapAnimationType, fragment: PTRMapWidgetFragment, siteId: String, buildingId: String, completion: (String?) -> Unit) : () -> Unit {
    private var type: PTRMapAnimationType = type
    private var fragment: PTRMapWidgetFragment = fragment
    private var siteId: String = siteId
    private var buildingId: String = buildingId
    private var completion: (String?) -> Unit = completion

    override fun invoke() {
        fragment.showBuilding(siteId, buildingId, type, completion)
    }

}
