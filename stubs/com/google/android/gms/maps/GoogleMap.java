// Stand-in for play-services-maps' GoogleMap: no map is drawn; it keeps what the app sets on it
// (camera position, markers and circles added, map type, layers, UiSettings, camera-move listener).
// A camera change is reported to the camera-move listener on the main thread, as the real map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = 1;
    private boolean buildingsEnabled = true;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        reportCameraMove();
    }

    /** Nothing to animate: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void reportCameraMove() {
        final OnCameraMoveListener listener = cameraMoveListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCameraMove();
            }
        });
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes the markers and circles. */
    public void clear() {
        markers.clear();
        circles.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
