/*
 * A snapshot of a user position from the core, held in final fields: coordinates, level, state, a
 * validity flag and heading. Building and site aren't stored but follow from the level.
 * getGeoPoint gives coordinates only when they are in range.
 */
package com.brabevel.core.positioning.model;

import com.brabevel.core.geometry.GeoPoint;
import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.util.CppSharedPtr;

/** A position that the core calculated for the user. */
public class CalculatedLocation extends LocationAware {
    public enum LocationState { ACTIVE, FADING, LOST }

    public enum HeadingAccuracyClass { LOW, MEDIUM, HIGH }

    private final double lat;
    private final double lon;
    private final Level level;
    private final LocationState state;
    private final boolean valid;
    private final HeadingAccuracyClass headingAccuracyClass;
    private final double heading;

    public CalculatedLocation(CppSharedPtr cppSharedPtr, double lat, double lon, Level level, LocationState state,
                              boolean valid, HeadingAccuracyClass headingAccuracyClass) {
        // Delegates with a NaN heading.
        this(cppSharedPtr, lat, lon, level, state, valid, headingAccuracyClass, Double.NaN);
    }

    /** heading: the direction the user faces, in radians clockwise from north (NaN: unknown). */
    public CalculatedLocation(CppSharedPtr cppSharedPtr, double lat, double lon, Level level, LocationState state,
                              boolean valid, HeadingAccuracyClass headingAccuracyClass, double heading) {
        super(cppSharedPtr);
        this.heading = heading;
        this.lat = lat;
        this.lon = lon;
        this.level = level;
        this.state = state;
        this.valid = valid;
        this.headingAccuracyClass = headingAccuracyClass;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    /**
     * A null level gives a null building, and a null level or building gives a null site.
     */
    public Building getBuilding() {
        return level == null ? null : level.getBuilding();
    }

    public Site getSite() {
        Building building = getBuilding();
        return building == null ? null : building.getSite();
    }

    public LocationState getState() {
        return state;
    }

    /**
     * Returns the core's flag as given; it doesn't look at the coordinates, which isGeoValid
     * checks.
     */
    public boolean isValid() {
        return valid;
    }

    public boolean isGeoValid() {
        // Bounds are inclusive: lat -90 with lon 180 passes, lon 200 fails, and NaN or infinite
        // values fail.
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    public GeoPoint getGeoPoint() {
        // Returns null rather than a GeoPoint with out-of-range values.
        return isGeoValid() ? new GeoPoint(lat, lon) : null;
    }

    public double getHeading() {
        // Test for an unknown heading with Double.isNaN, because NaN == NaN is false.
        return heading;
    }

    public HeadingAccuracyClass getHeadingAccuracyClass() {
        return headingAccuracyClass;
    }
}
