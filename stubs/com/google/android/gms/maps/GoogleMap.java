// Stand-in for play-services-maps' GoogleMap: no map is drawn; it keeps the camera position and
// reports a camera change to the camera-move listener on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();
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
        return new Marker();
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    /** Nothing is drawn, so nothing to remove. */
    public void clear() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * No permission is checked here; the library throws SecurityException when location permission
     * has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }
}
