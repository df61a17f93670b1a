// Stand-in for the map renderer SDK's MapboxMap: keeps the style, the camera and the zoom limits
// in memory. Camera changes take effect at once, then call the camera move listeners and the
// callback's onFinish. The user's gestures (performClick, performScroll, performRotate) reach the
// click, move and rotate listeners; queryRenderedFeatures finds the features of the given layers
// that pass their filters and lie near a point.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
    private final MapView mapView;
    private final Projection projection;
    private static final float TAP_RADIUS_PX = 24;
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private double minZoom = 0;
    private double maxZoom = 25.5;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    // Null until a style is set.
    public Style getStyle() {
        return style;
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(uri), callback);
    }

    // The new style starts empty and is loaded at once.
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = builder.build();
        mapView.scheduleFrame();
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void easeCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * durationMs is ignored and the camera jumps at once, where the SDK animates over that time
     * before calling onFinish.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public Projection getProjection() {
        return projection;
    }

    // The camera that shows the whole box inside the padding (left, top, right, bottom, in
    // pixels) with the given bearing and tilt, its zoom held within the zoom limits.
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        LatLng center = bounds.getCenter();
        double scale = projection.pixelsPerDegree(0);
        double boxWidth = (bounds.getLonEast() - bounds.getLonWest()) * scale;
        double boxHeight = (bounds.getLatNorth() - bounds.getLatSouth()) * scale
                / Math.cos(Math.toRadians(center.getLatitude()));
        double angle = Math.toRadians(bearing);
        double width = Math.abs(boxWidth * Math.cos(angle)) + Math.abs(boxHeight * Math.sin(angle));
        double height = Math.abs(boxWidth * Math.sin(angle)) + Math.abs(boxHeight * Math.cos(angle));
        double roomWidth = Math.max(1, projection.width() - padding[0] - padding[2]);
        double roomHeight = Math.max(1, projection.height() - padding[1] - padding[3]);
        double zoom = Math.log(Math.min(roomWidth / width, roomHeight / height)) / Math.log(2);
        return new CameraPosition.Builder().target(center).zoom(clampZoom(zoom)).bearing(bearing).tilt(tilt).build();
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void removeOnRotateListener(OnRotateListener listener) {
        rotateListeners.remove(listener);
    }

    // The user taps the map at the point: the click listeners hear it until one handles it.
    public boolean performClick(LatLng point) {
        for (OnMapClickListener listener : clickListeners) {
            if (listener.onMapClick(point)) return true;
        }
        return false;
    }

    // The user drags the map to the target.
    public void performScroll(LatLng target) {
        changeCamera(m -> new CameraPosition.Builder(cameraPosition).target(target).build(), null);
        for (OnMoveListener listener : moveListeners) listener.onMove();
    }

    // The user turns the map to the bearing.
    public void performRotate(double bearing) {
        changeCamera(m -> new CameraPosition.Builder(cameraPosition).bearing(bearing).build(), null);
        for (OnRotateListener listener : rotateListeners) listener.onRotate();
    }

    // The point features of the layers' GeoJSON sources that pass the layer's filter, within a
    // finger's reach of the screen point, nearest first.
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // The SDK returns only the features rendered at that exact pixel, of any geometry; the
        // reach of 24 density pixels, the skipping of non-point features and the nearest-first
        // order belong to this stub alone.
        List<Feature> found = new ArrayList<>();
        Map<Feature, Double> distances = new HashMap<>();
        for (String layerId : layerIds) {
            Layer layer = style == null ? null : style.getLayer(layerId);
            GeoJsonSource source = layer == null ? null : style.getSourceAs(layer.getSourceId());
            if (source == null || source.getFeatureCollection() == null) continue;
            for (Feature feature : source.getFeatureCollection().features()) {
                if (!(feature.geometry() instanceof Point)) continue;
                Map<String, Object> properties = new HashMap<>();
                if (feature.properties() != null) {
                    for (Map.Entry<String, JsonElement> e : feature.properties().entrySet()) properties.put(e.getKey(), e.getValue());
                }
                if (layer.getFilter() != null && !layer.getFilter().matches(properties)) continue;
                Point p = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                double distance = Math.hypot(screen.x - point.x, screen.y - point.y);
                if (distance <= TAP_RADIUS_PX * mapView.getResources().getDisplayMetrics().density) {
                    found.add(feature);
                    distances.put(feature, distance);
                }
            }
        }
        found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        return found;
    }

    // An update that gives no camera leaves the camera alone and cancels.
    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        cameraPosition = new CameraPosition.Builder(next)
                .target(next.target != null ? next.target : cameraPosition.target)
                .zoom(clampZoom(next.zoom))
                .bearing(((next.bearing % 360) + 360) % 360)
                .build();
        for (OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
        mapView.scheduleFrame();
        if (callback != null) {
            callback.onFinish();
        }
    }

    private double clampZoom(double zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    /**
     * This listener has only onMove, with no detector, while the SDK's has onMoveBegin, onMove and
     * onMoveEnd, each given a MoveGestureDetector.
     */
    public interface OnMoveListener {
        void onMove();
    }

    /**
     * This likewise has a single onRotate with no detector, where the SDK's listener has begin,
     * rotate and end calls that each take a RotateGestureDetector.
     */
    public interface OnRotateListener {
        void onRotate();
    }
}
