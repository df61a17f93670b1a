// Stand-in for the map renderer SDK's GeoJsonSource: keeps the features last set, so that they
// can be read back.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import java.util.ArrayList;

public class GeoJsonSource extends Source {
    private FeatureCollection featureCollection;

    public GeoJsonSource(String id) {
        this(id, FeatureCollection.fromFeatures(new ArrayList<>()));
    }

    public GeoJsonSource(String id, FeatureCollection featureCollection) {
        super(id);
        this.featureCollection = featureCollection;
    }

    public GeoJsonSource(String id, Feature feature) {
        this(id, FeatureCollection.fromFeature(feature));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
    }

    /**
     * This getter exists only in this stub, which keeps the last collection set; the SDK's
     * GeoJsonSource has no such getter.
     */
    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
