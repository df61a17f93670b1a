// Stand-in for the map renderer SDK's Projection: places a LatLng on the map view, and back, with a plain
// linear approximation around the camera target (512 dp per 360 degrees at zoom 0, latitudes
// stretched by 1 / cos of the target's latitude, turned by the bearing; tilt is ignored).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private static final double WORLD_SIZE_DP = 512;

    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = pixelsPerDegree(camera.zoom);
        double dx = (latLng.getLongitude() - camera.target.getLongitude()) * scale;
        double dy = -(latLng.getLatitude() - camera.target.getLatitude()) * scale
                / Math.cos(Math.toRadians(camera.target.getLatitude()));
        double bearing = Math.toRadians(camera.bearing);
        double x = dx * Math.cos(bearing) + dy * Math.sin(bearing);
        double y = -dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return new PointF((float) (width() / 2 + x), (float) (height() / 2 + y));
    }

    // The inverse of toScreenLocation.
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = pixelsPerDegree(camera.zoom);
        double x = point.x - width() / 2, y = point.y - height() / 2;
        double bearing = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(bearing) - y * Math.sin(bearing);
        double dy = x * Math.sin(bearing) + y * Math.cos(bearing);
        return new LatLng(camera.target.getLatitude() - dy / scale * Math.cos(Math.toRadians(camera.target.getLatitude())),
                camera.target.getLongitude() + dx / scale);
    }

    double pixelsPerDegree(double zoom) {
        return WORLD_SIZE_DP * Math.pow(2, zoom) / 360 * mapView.getResources().getDisplayMetrics().density;
    }

    // The view's size, or the display's while the view is not laid out.
    float width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    float height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
    }
}
