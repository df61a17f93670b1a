package com.brabevel.core.map.viewmodels

/** Which parts of the map widget are on. */
class PTRMapWidgetConfiguration(
    val isMapTrackingModeButtonEnabled: Boolean = true,
    val isMapTrackingModeHandlerEnabled: Boolean = true,
    val isPoiDetailViewEnabled: Boolean = true,
    val isRouteSummaryEnabled: Boolean = true,
    val isPathFindingEnabled: Boolean = true,
    val isRouteFooterViewEnabled: Boolean = true,
    val isRouteHeaderViewEnabled: Boolean = true,
    val isAugmentingRealityEnabled: Boolean = false,
    val isLocationEnabled: Boolean = true,
    val isBuildingLevelSelectorEnabled: Boolean = true,
    val isSearchEnabled: Boolean = true,
    val isExitButtonEnabled: Boolean = false,
    val shouldFocusOnFirstUserLocation: Boolean = true
)
