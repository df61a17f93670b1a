/*
 * A mutable holder of start-up settings that Pointr reads in its constructor, so setters called
 * after with() do not reach the existing core.
 */
package com.brabevel.core.management.models;

import com.brabevel.core.nativecore.wrappers.Plog;

/** The parameters that {@code Pointr.with} starts the SDK with. */
public class PTRParams {
    private String licenseKey = "";
    /**
     * Passed to the core as its constant's name.
     */
    private PointrEnvironment environment = PointrEnvironment.PROD;
    /**
     * Applied to Plog before anything else is built.
     */
    private Plog.LogLevel logLevel = Plog.LogLevel.WARNING;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public PointrEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(PointrEnvironment environment) {
        this.environment = environment;
    }

    public Plog.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Plog.LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
