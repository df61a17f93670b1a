// Stand-in for the map renderer SDK's HeatmapLayer: a Layer (see there) that draws its source as
// a heatmap.
package com.mapbox.mapboxsdk.style.layers;

public class HeatmapLayer extends Layer {
    public HeatmapLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public HeatmapLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
