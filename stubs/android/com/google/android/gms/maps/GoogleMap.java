/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), whose renderer is absent
 * here: it draws nothing and keeps the markers, camera and my-location setting the app gives it,
 * so a run can read them (getMarkers, getCameraPosition, isMyLocationEnabled).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0f).build();
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * There is no permission check here, unlike Google Maps, which throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public synchronized void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public synchronized void clear() {
        markers.clear();
    }

    /** The markers on the map, oldest first (for a run to read; the renderer would draw them). */
    public synchronized List<MarkerOptions> getMarkers() {
        return new ArrayList<>(markers);
    }
}
