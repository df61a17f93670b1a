// Stand-in for the map renderer SDK's PropertyValue: a layer property's style name and value
// (a colour is kept as its int).
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    // The colour, or null when the value is not a colour int.
    public Integer getColorInt() {
        // Passes an Integer through; the SDK's class instead parses an rgba colour string.
        return value instanceof Integer ? (Integer) value : null;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
