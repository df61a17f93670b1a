// Stand-in for the map renderer SDK's marker view plugin: the MarkerViewManager keeps the markers
// added, makes each marker's view a child of the map view, and centres it on its LatLng's screen
// point when it is added and whenever the camera moves.
package com.mapbox.mapboxsdk.plugins.markerview;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerViewManager {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<MarkerView> markers = new ArrayList<>();
    private final MapboxMap.OnCameraMoveListener cameraMoveListener = this::placeAll;

    public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveListener(cameraMoveListener);
    }

    public void addMarker(MarkerView markerView) {
        if (markers.contains(markerView)) {
            return;
        }
        markers.add(markerView);
        markerView.manager = this;
        mapView.addView(markerView.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place(markerView);
    }

    public void removeMarker(MarkerView markerView) {
        if (!markers.remove(markerView)) {
            return;
        }
        markerView.manager = null;
        mapView.removeView(markerView.getView());
    }

    // Removes every marker and stops following the camera.
    public void onDestroy() {
        for (MarkerView markerView : new ArrayList<>(markers)) {
            removeMarker(markerView);
        }
        mapboxMap.removeOnCameraMoveListener(cameraMoveListener);
    }

    public List<MarkerView> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    void place(MarkerView markerView) {
        PointF point = markerView.onPositionUpdate(mapboxMap.getProjection().toScreenLocation(markerView.getLatLng()));
        View view = markerView.getView();
        view.setX(point.x - view.getWidth() / 2f);
        view.setY(point.y - view.getHeight() / 2f);
    }

    private void placeAll() {
        for (MarkerView markerView : markers) {
            place(markerView);
        }
    }
}
