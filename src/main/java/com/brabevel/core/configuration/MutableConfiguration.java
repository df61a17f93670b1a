/*
 * Collects changes for GlobalConfiguration.apply. Both parts start with every value null, so the
 * caller sets only what should change, and an untouched instance changes nothing.
 */
package com.brabevel.core.configuration;

/** A set of configuration changes: only the values that are set are applied. */
public class MutableConfiguration {
    private final PositionManagerConfiguration positionManagerConfiguration = new PositionManagerConfiguration();
    private final GeofenceManagerConfiguration geofenceManagerConfiguration = new GeofenceManagerConfiguration();

    public PositionManagerConfiguration getPositionManagerConfiguration() {
        return positionManagerConfiguration;
    }

    public GeofenceManagerConfiguration getGeofenceManagerConfiguration() {
        return geofenceManagerConfiguration;
    }
}
