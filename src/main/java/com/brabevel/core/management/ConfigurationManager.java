/*
 * Owns one GlobalConfiguration for the manager's whole life and merges runtime changes into it. It
 * then notifies listeners synchronously on the caller's thread. Updates hold the instance lock, so
 * two concurrent updates apply and notify one after the other. The copy-on-write list lets a
 * listener add or remove listeners during a notification without disturbing the loop.
 */
package com.brabevel.core.management;

import com.brabevel.core.configuration.GlobalConfiguration;
import com.brabevel.core.configuration.MutableConfiguration;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the global configuration and applies runtime changes to it. */
public class ConfigurationManager {
    /** Told after each runtime change of the configuration. */
    public interface Listener extends PTRListener {
        void onConfigurationUpdate();
    }

    private final GlobalConfiguration globalConfiguration = new GlobalConfiguration();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public GlobalConfiguration getGlobalConfiguration() {
        return globalConfiguration;
    }

    /** Applies the values that the given configuration set; the others keep their value. */
    public synchronized void updateRuntimeConfiguration(MutableConfiguration configuration) {
        globalConfiguration.apply(configuration);
        for (Listener listener : listeners) {
            listener.onConfigurationUpdate();
        }
    }

    public void addListener(Listener listener) {
        // addIfAbsent keeps a listener from hearing each update twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
