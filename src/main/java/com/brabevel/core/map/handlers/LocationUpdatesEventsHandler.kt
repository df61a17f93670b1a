/*
 * Turns position updates into level-selector and map-level changes for a map widget fragment held
 * through a weak reference. On each update, handleLocationUpdate compares the location worker's
 * current and previous locations and caches the outcomes in nullable flags, where null means not
 * yet computed. It then waits for the map fragment to be ready, switches to the UI thread and
 * calls dispatchLevelChange. That method waits again for the map to finish loading before it
 * changes the selector and the shown level. Flags go back to null once consumed, so later updates
 * recompute them.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference

open class LocationUpdatesEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) :
    LocationUpdatesEventsListener {

    private val fragmentRef = WeakReference(mapWidgetFragment)

    /**
     * Each flag is null until it is computed from the worker's locations. It then holds that
     * result, and is not recomputed, until a UI-thread block consumes it and sets it back to null.
     */
    private var levelChanged: Boolean? = null
    private var fixChanged: Boolean? = null
    private var validityChanged: Boolean? = null
    private var geoValidityChanged: Boolean? = null

    private fun getCurrentLocation(): CalculatedLocation? {
        return fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation
    }

    private fun getPreviousLocation(): CalculatedLocation? {
        return fragmentRef.get()?.mapFragment?.locationWorker?.previousLocation
    }

    /**
     * False whenever the fragment, the map fragment or the tracking worker is gone.
     */
    private val isTracking get() = fragmentRef.get()?.mapFragment?.trackingModeWorker?.isTracking ?: false


    override fun handleLocationUpdate(userLocation: CalculatedLocation) {
        if (levelChanged == null) {
            val previousLevel = getPreviousLocation()?.level
            val newLevel = getCurrentLocation()?.level
            // Only a change between two known levels counts: previous 2 and current 3 gives true,
            // while a null level on either side gives false.
            levelChanged = previousLevel != null && newLevel != null && previousLevel != newLevel
        }

        if (validityChanged == null) {
            val currentLocation = getCurrentLocation()
            val previousLocation = getPreviousLocation()
            // True when the location becomes valid or becomes geo-valid. With no previous location
            // both null checks pass, so a first valid location already yields true. A geo-invalid
            // previous location blocks only the first clause.
            validityChanged = (currentLocation?.isValid == true && previousLocation?.isValid != true && previousLocation?.isGeoValid != false)
                    || (currentLocation?.isGeoValid == true && previousLocation?.isGeoValid != true)
        }

        if (geoValidityChanged == null) {
            val currentLocation = getCurrentLocation()
            // A missing current location also counts as a change
            geoValidityChanged = if (currentLocation?.isGeoValid == false) {
                val previousLocation = getPreviousLocation()
                // The current location is not geo-valid, so this counts as a change only if the
                // previous one was geo-valid; with no previous location it is false.
                previousLocation?.isGeoValid ?: false
            } else currentLocation == null
        }

        if(fixChanged == null) {
            val currentLocation = getCurrentLocation()
                // True when the location loses validity yet stays geo-valid after a valid previous
                // location; a null current location gives false.
                fixChanged =
                    currentLocation?.isValid == false && currentLocation.isGeoValid && getPreviousLocation()?.isValid == true
        }

        // If the fragment has been collected, nothing is scheduled and the computed flags stay
        // cached for the next update.
        fragmentRef.get()?.also { fragment ->
            fragment.mapFragment?.fragmentReadyTaskHandler?.handle() {
                fragment.executor.runOnUiThread {
                    // Returning here skips the resets below, so the next update reuses these flags
                    // instead of recomputing them.
                    if (fragment.mapFragment?.trackingModeWorker == null) {
                        return@runOnUiThread
                    }

                    // validityChanged is passed as levelChangedArg and geoValidityChanged as
                    // fixChangedArg. Validity takes precedence: its geo-valid state goes to the
                    // tracking worker, and only otherwise does a geo-validity change pause
                    // tracking.
                    if (validityChanged == true) {
                        fragment.mapFragment?.trackingModeWorker?.setGeoValid(userLocation.isGeoValid)
                        dispatchLevelChange(userLocation, validityChanged, geoValidityChanged)
                        validityChanged = false
                    } else if (geoValidityChanged == true) {
                        fragment.mapFragment?.trackingModeWorker?.pauseTracking()
                        dispatchLevelChange(userLocation, validityChanged, geoValidityChanged)
                        geoValidityChanged = false
                    } else {
                        dispatchLevelChange(userLocation, validityChanged, geoValidityChanged)
                    }

                    // Flags handled above end as false and are cleared so the next update
                    // recomputes them. A flag still true, such as geoValidityChanged after the
                    // validity branch, stays cached until a later update consumes it.
                    if (validityChanged == false)
                        validityChanged = null
                    if (geoValidityChanged == false)
                        geoValidityChanged = null
                }
            }
        }
    }


    override fun handleMapLevelChange() {
        // Only reads the current location; no level change is dispatched here
        getCurrentLocation()
    }

    /**
     * animated = true makes dispatchLevelChange take the level branch whatever the cached flags
     * are; nothing happens without a current location.
     */
    override fun handleMapTrackingModeChange() {
        getCurrentLocation()?.also { userLocation ->
            dispatchLevelChange(userLocation, animated = true)
        }
    }

    private fun dispatchLevelChange(
        location: CalculatedLocation,
        levelChangedArg: Boolean? = null,
        fixChangedArg: Boolean? = null,
        animated: Boolean = false
    ) {

        // The flags read inside are those current when the deferred block runs, not at call time.
        fragmentRef.get()?.also { fragment ->
            fragment.mapDidEndLoadingTaskHandler.handle() {
                fragment.executor.runOnUiThread {
                    val binding = fragment.mapWidgetBinding
                    // Returning here also skips the reset of levelChanged and fixChanged at the
                    // end.
                    if (binding == null) {
                        Plog.e("ViewBinding is null")
                        return@runOnUiThread
                    }

                    // A level change wins over a fix change. Neither branch runs if no argument or
                    // cached flag is true and animated is false.
                    if (levelChangedArg == true || levelChanged == true || animated) {
                        binding.levelSelectorView.collapseSelections()
                        val newLevel = location.level
                        if (newLevel != null) {
                            if (isTracking) {
                                fragment.mapFragment?.show(
                                    newLevel,
                                    false,
                                    animated
                                )
                                // fromUserAction is true only when levelChanged was computed as
                                // false; a null flag gives false.
                                fragment.mapFragment?.mapEventsWorker?.notifyLevelChanged(
                                    newLevel,
                                    fromUserAction = levelChanged == false
                                )
                            } else {
                                // When not tracking, the previous level stays marked and is
                                // selected only if it equals the new level. The new level is then
                                // highlighted without a mark; the selector keeps the previous one.
                                binding.levelSelectorView.selectedLevelModel?.level?.also { prevLevel ->
                                    binding.levelSelectorView.setSelectedLevelModel(
                                        LevelViewModel(
                                            prevLevel,
                                            isSelected = prevLevel == newLevel,
                                            showAsMarked = true
                                        ),
                                        shouldUpdateUiPosition = true
                                    )
                                }
                            }
                            // The new level is always selected, but it is marked and moved into
                            // view only while tracking.
                            binding.levelSelectorView.setSelectedLevelModel(
                                LevelViewModel(
                                    newLevel,
                                    isSelected = true,
                                    showAsMarked = isTracking
                                ),
                                shouldUpdateUiPosition = isTracking
                            )

                        } else if (fragment.mapFragment?.currentTrackingMode == MapTrackingMode.OUTDOOR_PATH_TRACKING) {
                            // When the location has no level during outdoor path tracking, the map
                            // shows the level of the first path node that has one; nothing happens
                            // if no node does.
                            fragment.mapFragment?.currentPathSession?.currentPath?.nodes?.find {
                                it.location.level != null
                            }?.also { node ->
                                val nextLevel = node.location.level

                                fragment.mapFragment?.show(
                                    nextLevel,
                                    false,
                                    animated
                                )

                                if(nextLevel != null) {
                                    fragment.mapFragment?.mapEventsWorker?.notifyLevelChanged(nextLevel, levelChanged == false)
                                }
                            }
                        }
                    } else if (fixChangedArg == true || fixChanged == true) {
                        // On a lost fix, the selector's current level is unselected and unmarked,
                        // and the map returns to the level held by the data worker.
                        binding.levelSelectorView.selectedLevelModel?.level?.also { prevLevel ->
                            binding.levelSelectorView.setSelectedLevelModel(
                                LevelViewModel(prevLevel, false, false)
                            )
                        }
                        fragment.mapFragment?.show(
                            fragment.mapFragment?.mapDataWorker?.selectedLevel,
                            false
                        )
                    }

                    // Both cached flags are cleared after every completed dispatch, including one
                    // started by handleMapTrackingModeChange.
                    fixChanged = null
                    levelChanged = null
                }
            }
        }
    }
}
