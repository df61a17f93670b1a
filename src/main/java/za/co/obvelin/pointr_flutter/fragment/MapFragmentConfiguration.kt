/*
 * Holds a building id plus mutable on/off switches for map features, all starting enabled except
 * the joystick, for callers to adjust after construction.
 */
package za.co.obvelin.pointr_flutter.fragment

class MapFragmentConfiguration(val buildingId : Int) {
    var isJoystickEnabled = false
    var isSearchEnabled = true
    var isRouteSummaryEnabled = true
    var isRouteHeaderViewEnabled = true
    var isBuildingLevelSelectorEnabled = true
    var isLoadingViewEnabled = true
    var isPathFindingEnabled = true
    var isPoiDetailViewEnabled = true
    var isLocationEnabled = true
    var isMapTrackingModeButtonEnabled = true
}
