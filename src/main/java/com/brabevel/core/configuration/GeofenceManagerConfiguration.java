/*
 * Holds geofencing settings as boxed values so that null can mean unset. GlobalConfiguration fills
 * one with defaults, and a MutableConfiguration holds another with only the changes. apply merges
 * the second into the first, field by field.
 */
package com.brabevel.core.configuration;

/** Geofencing settings; a null value is one that was not set. */
public class GeofenceManagerConfiguration {
    private Boolean isGlobalGeofencingEnabled;
    private Boolean isLevelGeofencingEnabled;
    private Long betweenScanPeriodBackground;
    private Long scanPeriodBackground;

    public Boolean getIsGlobalGeofencingEnabled() {
        return isGlobalGeofencingEnabled;
    }

    public void setIsGlobalGeofencingEnabled(Boolean value) {
        isGlobalGeofencingEnabled = value;
    }

    public Boolean getIsLevelGeofencingEnabled() {
        return isLevelGeofencingEnabled;
    }

    public void setIsLevelGeofencingEnabled(Boolean value) {
        isLevelGeofencingEnabled = value;
    }

    public Long getBetweenScanPeriodBackground() {
        return betweenScanPeriodBackground;
    }

    public void setBetweenScanPeriodBackground(Long value) {
        betweenScanPeriodBackground = value;
    }

    public Long getScanPeriodBackground() {
        return scanPeriodBackground;
    }

    public void setScanPeriodBackground(Long value) {
        scanPeriodBackground = value;
    }

    /**
     * Only non-null values are taken, so a null in other never clears a setting. For example,
     * other with just scanPeriodBackground set changes that field alone. apply is package-private,
     * so only this package merges configurations.
     */
    void apply(GeofenceManagerConfiguration other) {
        if (other.isGlobalGeofencingEnabled != null) isGlobalGeofencingEnabled = other.isGlobalGeofencingEnabled;
        if (other.isLevelGeofencingEnabled != null) isLevelGeofencingEnabled = other.isLevelGeofencingEnabled;
        if (other.betweenScanPeriodBackground != null) betweenScanPeriodBackground = other.betweenScanPeriodBackground;
        if (other.scanPeriodBackground != null) scanPeriodBackground = other.scanPeriodBackground;
    }
}
