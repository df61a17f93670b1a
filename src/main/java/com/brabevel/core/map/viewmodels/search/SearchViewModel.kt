/*
 * Keeps the search state for one site and publishes results through LiveData. setSite resets the
 * filter and the last search, and setBuildingIdFilter reruns the last search. searchForText
 * records the query, then runs findItems on a background dispatcher inside a main-thread
 * coroutine. Each new search cancels the running one, and only the job that is still current
 * clears the loading flag, so an overtaken search never reports loading as finished.
 */
package com.brabevel.core.map.viewmodels.search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabevel.MapPositionTracker
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiGroup
import com.brabevel.core.positioning.model.CalculatedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * The search of one site: results for a text, optionally within one building. Searches run off the
 * main thread; a newer search cancels an older one, so only the latest results reach the list.
 */
class SearchViewModel : ViewModel() {
    val searchResultsLiveData = MutableLiveData<ArrayList<SearchItemViewModel>>()

    /** A string resource for the list's message, null for none. */
    val uiMessageLiveData = MutableLiveData<Int?>()

    val isLoading = MutableLiveData(false)

    var isInitialSearchLoaded = false

    /** One per building of the site, without "All". */
    var buildingFilterModels: List<BuildingFilterViewModel> = emptyList()
        private set

    var searchSite: Site? = null
        private set

    var categoryBuilding: Building? = null

    private var buildingIdFilter: Int? = null
    /**
     * Held weakly: once the tracker is collected, searches run without a location and every
     * distance is null.
     */
    private var locationWorker: WeakReference<MapPositionTracker>? = null

    /** The text and building filter of the last search started. */
    private var lastSearch: Pair<String, Int?>? = null

    /**
     * The main dispatcher means LiveData values are set on the main thread. SupervisorJob keeps
     * one failed search from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var searchJob: Job? = null

    /** A new site drops the building filter; the same site again keeps it. */
    fun setSite(site: Site) {
        if (site == searchSite) return
        searchSite = site
        buildingFilterModels = site.buildings.map { BuildingFilterViewModel(it.internalIdentifier, it.title) }
        buildingIdFilter = null
        // Cleared so the first search on the new site always runs, even with text already used on
        // the old site.
        lastSearch = null
    }

    fun setLocationWorker(locationWorker: WeakReference<MapPositionTracker>) {
        this.locationWorker = locationWorker
    }

    /** null searches the whole site. The last search runs again with the new filter. */
    fun setBuildingIdFilter(id: Int?) {
        buildingIdFilter = id
        // Example: after a search for "cafe" with no filter, setting 3 makes the pair ("cafe", 3),
        // which differs from the last one and so runs.
        lastSearch?.let { searchForText(it.first) }
    }

    /**
     * Lists the POIs whose name, keyword or type has the text; blank text lists all of them. The
     * same text and filter as the last search run again only when forced.
     */
    fun searchForText(text: String, force: Boolean = false) {
        val site = searchSite ?: return
        // Trimmed, so "cafe " and "cafe" count as the same search and the second is skipped.
        val search = Pair(text.trim(), buildingIdFilter)
        if (!force && search == lastSearch) return
        lastSearch = search
        // A null filter, or one matching no building, gives null, which searches the whole site.
        val building = site.buildings.firstOrNull { it.internalIdentifier == search.second }
        // The location is read once here; an invalid one counts as none.
        val location = locationWorker?.get()?.currentLocation?.takeIf { it.isValid }

        searchJob?.cancel()
        isLoading.value = true
        searchJob = scope.launch {
            try {
                val items = withContext(Dispatchers.Default) { findItems(site, building, search.first, location) }
                searchResultsLiveData.value = items
                uiMessageLiveData.value = if (items.isEmpty()) R.string.no_item_found else null
            } finally {
                // A cancelled older job reaches this finally after searchJob already points to the
                // newer job, so it leaves isLoading true for the newer one to clear.
                if (searchJob === coroutineContext[Job]) isLoading.value = false
            }
        }
    }

    fun stopSearchJobs() {
        searchJob?.cancel()
        // The cancelled job is still searchJob, so its finally clears isLoading. Clearing
        // lastSearch lets the same text run again.
        lastSearch = null
    }

    override fun onCleared() {
        scope.cancel()
    }

    /** POIs that share a name are listed once, as their group, where the first of them is. */
    private fun findItems(site: Site, building: Building?, text: String, location: CalculatedLocation?): ArrayList<SearchItemViewModel> {
        // Without a core instance the list is empty, which shows the no-item message.
        val pointr = Pointr.getPointr() ?: return ArrayList()
        val poiManager = pointr.poiManager
        val container = when {
            text.isEmpty() && building != null -> poiManager.getPois(building)
            text.isEmpty() -> poiManager.getPois(site)
            building != null -> poiManager.searchPois(building, text)
            else -> poiManager.searchPois(site, text)
        }
        val distance = { poi: Poi ->
            location?.let { pointr.pathManager?.getApproximateDistance(it, poi)?.toInt() }
        }

        val groups = container.poiGroupList
        val listedGroups = HashSet<PoiGroup>()
        val items = ArrayList<SearchItemViewModel>()
        for (poi in container.poiList) {
            val group = groups.firstOrNull { poi in it.poiList }
            if (group == null) {
                items.add(SearchItemViewModel.PoiViewModel(poi, distance(poi)))
            } else if (listedGroups.add(group)) {
                // Members without a distance are skipped; the result is null when none has one.
                val nearest = group.poiList.mapNotNull(distance).minOrNull()
                items.add(SearchItemViewModel.PoiGroupViewModel(group.name, group.description, group.poiList, nearest))
            }
        }
        return items
    }
}
