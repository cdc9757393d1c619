// Stand-in for play-services-maps' MapView: a placeholder of one solid colour that hands its
// GoogleMap to getMapAsync's callbacks on the main thread once onCreate has been called.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** Blue grey, where the map would be. */
    private static final int PLACEHOLDER_COLOUR = 0xFFB0BEC5;
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(PLACEHOLDER_COLOUR);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOUR);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (created) {
            deliver();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    private void deliver() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    if (!destroyed) {
                        callback.onMapReady(map);
                    }
                }
            }
        });
    }

    // A placeholder has nothing to start, resume, pause, stop, trim or save.

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        waiting.clear();
    }
}
