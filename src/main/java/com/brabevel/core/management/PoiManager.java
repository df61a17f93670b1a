/*
 * Declares the POI queries as a ladder of overloads. Each works at site, building or level scope,
 * may be narrowed by a list of types, and may be sorted by proximity. Single POIs are looked up by
 * identifier, and text search and name matches follow the same scopes. The category query and the
 * category and type listings return plain lists rather than a PoiContainer.
 */
package com.brabevel.core.management;

import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.poi.models.PoiCategory;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.LocationAware;
import java.util.List;

/** The POIs of the content: look-ups, lists, search and categories. */
public interface PoiManager {
    interface Listener extends PTRListener {
    }

    Poi getPoiByExternalIdentifier(Site site, String poiExternalIdentifier);

    Poi getPoiByIdentifier(Site site, String poiIdentifier);

    PoiContainer getPois(Site site);

    PoiContainer getPois(Site site, List<String> types);

    PoiContainer getPois(Site site, List<String> types, boolean shouldSortByProximity);

    PoiContainer getPois(Building building);

    PoiContainer getPois(Building building, List<String> types);

    PoiContainer getPois(Building building, List<String> types, boolean shouldSortByProximity);

    PoiContainer getPois(Level level);

    PoiContainer getPois(Level level, List<String> types);

    PoiContainer getPois(Level level, List<String> types, boolean shouldSortByProximity);

    /**
     * The only query that joins a site, a building and a category; it returns a List rather than a
     * container.
     */
    List<Poi> getPois(Site site, Building building, PoiCategory poiCategory);

    PoiContainer searchPois(Site site, String searchString);

    PoiContainer searchPois(Site site, String searchString, List<String> types);

    /**
     * Search has no level scope, unlike getPois and getPoisWithName.
     */
    PoiContainer searchPois(Building building, String searchString);

    PoiContainer searchPois(Building building, String searchString, List<String> types);

    /**
     * Takes any LocationAware as the reference point for distance.
     */
    Poi getFarthestPoi(LocationAware locationAware);

    List<PoiCategory> getCategories();

    List<PoiCategory> getCategories(Building building);

    List<String> getAllPoiTypes(Site site);

    boolean hasContentForSite(Site site);

    PoiContainer getPoisWithName(Site site, String name);

    PoiContainer getPoisWithName(Building building, String name);

    PoiContainer getPoisWithName(Level level, String name);
}
