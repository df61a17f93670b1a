package com.brabevel.core.management;

import com.brabevel.core.configuration.GlobalConfiguration;
import com.brabevel.core.configuration.MutableConfiguration;

/** Holds the global configuration and applies runtime changes to it. */
public class ConfigurationManager {
    private final GlobalConfiguration globalConfiguration = new GlobalConfiguration();

    public GlobalConfiguration getGlobalConfiguration() {
        return globalConfiguration;
    }

    /** Applies the values that the given configuration set; the others keep their value. */
    public synchronized void updateRuntimeConfiguration(MutableConfiguration configuration) {
        globalConfiguration.apply(configuration);
    }
}
