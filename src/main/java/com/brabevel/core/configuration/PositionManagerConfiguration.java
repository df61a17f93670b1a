/*
 * Holds positioning settings as boxed Booleans so that null can mean unset. The same class serves
 * both as the configuration in force and as a set of changes, and apply merges one into the other.
 */
package com.brabevel.core.configuration;

/** Positioning settings; a null value is one that was not set. */
public class PositionManagerConfiguration {
    /**
     * GlobalConfiguration sets all four fields at construction, so in that instance they are
     * non-null unless a setter is given null.
     */
    private Boolean isCoreLocationEnabled;
    private Boolean isBackgroundPositioningEnabled;
    private Boolean isGpsTrackingEnabledInForeground;
    private Boolean isGpsTrackingEnabledInBackground;

    public Boolean getIsCoreLocationEnabled() {
        return isCoreLocationEnabled;
    }

    /**
     * Passing null marks the value unset. In a set of changes, the current setting is then kept
     * rather than turned off.
     */
    public void setIsCoreLocationEnabled(Boolean value) {
        isCoreLocationEnabled = value;
    }

    public Boolean getIsBackgroundPositioningEnabled() {
        return isBackgroundPositioningEnabled;
    }

    public void setIsBackgroundPositioningEnabled(Boolean value) {
        isBackgroundPositioningEnabled = value;
    }

    public Boolean getIsGpsTrackingEnabledInForeground() {
        return isGpsTrackingEnabledInForeground;
    }

    public void setIsGpsTrackingEnabledInForeground(Boolean value) {
        isGpsTrackingEnabledInForeground = value;
    }

    public Boolean getIsGpsTrackingEnabledInBackground() {
        return isGpsTrackingEnabledInBackground;
    }

    public void setIsGpsTrackingEnabledInBackground(Boolean value) {
        isGpsTrackingEnabledInBackground = value;
    }

    /** Takes over the values that the other configuration set. */
    void apply(PositionManagerConfiguration other) {
        // For example, other with only isGpsTrackingEnabledInBackground set to true leaves the
        // other three fields as they were.
        if (other.isCoreLocationEnabled != null) isCoreLocationEnabled = other.isCoreLocationEnabled;
        if (other.isBackgroundPositioningEnabled != null) isBackgroundPositioningEnabled = other.isBackgroundPositioningEnabled;
        if (other.isGpsTrackingEnabledInForeground != null) isGpsTrackingEnabledInForeground = other.isGpsTrackingEnabledInForeground;
        if (other.isGpsTrackingEnabledInBackground != null) isGpsTrackingEnabledInBackground = other.isGpsTrackingEnabledInBackground;
    }
}
