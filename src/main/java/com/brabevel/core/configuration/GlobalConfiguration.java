/*
 * Builds the configuration in force. The constructor fills the position and geofence settings with
 * defaults, and apply lays a MutableConfiguration over them. The getters return the live objects,
 * so a setter called on one changes this configuration directly.
 */
package com.brabevel.core.configuration;

/** The configuration in force: the defaults with the runtime changes applied. */
public class GlobalConfiguration {
    private final PositionManagerConfiguration positionManagerConfiguration = new PositionManagerConfiguration();
    private final GeofenceManagerConfiguration geofenceManagerConfiguration = new GeofenceManagerConfiguration();
    /**
     * apply never touches this part; its values change only through the object returned by
     * getUserInterfaceConfiguration.
     */
    private final UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();

    public GlobalConfiguration() {
        positionManagerConfiguration.setIsCoreLocationEnabled(true);
        positionManagerConfiguration.setIsBackgroundPositioningEnabled(false);
        positionManagerConfiguration.setIsGpsTrackingEnabledInForeground(true);
        positionManagerConfiguration.setIsGpsTrackingEnabledInBackground(false);
        geofenceManagerConfiguration.setIsGlobalGeofencingEnabled(true);
        geofenceManagerConfiguration.setIsLevelGeofencingEnabled(true);
        geofenceManagerConfiguration.setBetweenScanPeriodBackground(300000L);
        geofenceManagerConfiguration.setScanPeriodBackground(10000L);
    }

    public PositionManagerConfiguration getPositionManagerConfiguration() {
        return positionManagerConfiguration;
    }

    public GeofenceManagerConfiguration getGeofenceManagerConfiguration() {
        return geofenceManagerConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public void apply(MutableConfiguration changes) {
        positionManagerConfiguration.apply(changes.getPositionManagerConfiguration());
        // For example, changes with only isBackgroundPositioningEnabled set to true flip that one
        // value, and every value left null keeps its current setting.
        geofenceManagerConfiguration.apply(changes.getGeofenceManagerConfiguration());
    }
}
