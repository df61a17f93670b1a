package com.brabevel.core.positioning.model;

import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;

/** A position that the core calculated for the user. */
public class CalculatedLocation {
    public enum LocationState { ACTIVE, FADING, LOST }

    public enum HeadingAccuracyClass { LOW, MEDIUM, HIGH }

    private final double lat;
    private final double lon;
    private final Level level;
    private final LocationState state;
    private final boolean valid;
    private final HeadingAccuracyClass headingAccuracyClass;

    public CalculatedLocation(double lat, double lon, Level level, LocationState state, boolean valid,
                              HeadingAccuracyClass headingAccuracyClass) {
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

    public Level getLevel() {
        return level;
    }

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

    public boolean isValid() {
        return valid;
    }

    public boolean isGeoValid() {
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    public HeadingAccuracyClass getHeadingAccuracyClass() {
        return headingAccuracyClass;
    }
}
