/*
 * Lets the user pick a map location by panning a MapView or by searching an address, then hands
 * the point to MainActivity. The camera target is the selection. On API 21 and later a fixed pin
 * drawable is drawn over the map centre; otherwise a map marker is meant to follow the camera. An
 * address search runs the Geocoder on a background AsyncTask and animates the camera to the first
 * match. Done passes the selection and requestCode to notifyLocationChanged and pops the back
 * stack. The fragment's lifecycle callbacks are forwarded to the MapView, as the map view
 * requires.
 */
package org.calvanix.autodonotdisturb.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.search.AddressSearchAdapter;

public class LocationPickerFragment extends Fragment {
    /**
     * Number of characters typed before the address adapter starts offering suggestions.
     */
    private int searchThreshold = 2;

    /**
     * Returns null before a view exists or after it is gone, which is why every lifecycle
     * forwarder checks the result.
     */
    private MapView findMapView(View v) {
        if (v == null) return null;
        return v.findViewById(R.id.map_view);
    }

    private Marker marker = null;

    /**
     * The picked point. It stays null until the map is ready, a search succeeds or
     * setSelectedLocation is called. Done ignores taps while it is null.
     */
    private LatLng selectedLocation = null;
    /**
     * True once the overlay pin is set up. From then on no map marker is drawn or moved.
     */
    private boolean hasOverlayPin = false;
    /**
     * Pin height in pixels. The pin's bottom edge sits on the container centre, so its tip marks
     * the camera target.
     */
    final int pinHeight = 96;

    private AutoCompleteTextView searchField;
    private ImageView clearButton;

    /**
     * Tag handed back with the result so the activity can tell which request it answers.
     */
    private String requestCode = "unknown";

    /**
     * Clears the search field's focus, then geocodes the text off the main thread, asking for at
     * most one result.
     */
    private void searchAddress(String address) {
        searchField.clearFocus();
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                Geocoder geoCoder = new Geocoder(searchField.getContext());

                try {
                    List<Address> addresses = geoCoder.getFromLocationName(address, 1);
                    // No match shows a toast and returns null, leaving the current selection and
                    // camera unchanged.
                    if (addresses.size() < 1) {
                        // getActivity() may be null if the fragment was detached while the lookup
                        // ran. The toast is then skipped.
                        Activity act = getActivity();
                        if (act != null) act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act, act.getString(R.string.address_not_found), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return null;
                    }
                    return addresses.get(0);
                } catch (IOException e) {
                    e.printStackTrace();
                    Activity act = getActivity();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act, act.getString(R.string.address_lookup_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // Runs on the main thread. It zooms to 20, closer than the 15 used by
                // moveToSelection, so a searched address is shown at street level.
                if (address != null) {
                    selectedLocation = new LatLng(
                            address.getLatitude(), address.getLongitude()
                    );
                    moveCamera(selectedLocation, 20, true);
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getView() is still null at this point in the fragment lifecycle, so the MapView is
        // actually created in onCreateView.
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).showBackArrow();
        }

        View v = inflater.inflate(R.layout.fragment_location_picker, container, false);
        MapView mapView = findMapView(v);
        // The MapView's onCreate has to be called before getMapAsync further down.
        if (mapView != null) mapView.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getString("requestCode", "unknown");
        }

        // Context.getDrawable needs API 21; older devices rely on a map marker instead of the
        // overlay pin.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final FrameLayout mapContainer = v.findViewById(R.id.map_container);
            final Drawable pin = getContext().getDrawable(R.drawable.ic_map_pin);
            // Posting defers the work until after layout, when the container's width and height
            // are known rather than 0.
            mapContainer.post(new Runnable() {
                @Override
                public void run() {
                    int centerX = mapContainer.getWidth() / 2;
                    int centerY = mapContainer.getHeight() / 2;
                    // The pin is 96 by 96 px, centred horizontally and ending at the vertical
                    // centre. For a 1080 by 1920 container, centre (540, 960) gives bounds left
                    // 492, top 864, right 588, bottom 960.
                    pin.setBounds(
                            centerX - 48,
                            centerY - pinHeight,
                            centerX + 48,
                            centerY
                    );
                    mapContainer.getOverlay().add(pin);
                }
            });
            // Set right away, before the posted Runnable draws the pin, so no marker is added in
            // the meantime.
            hasOverlayPin = true;
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setBuildingsEnabled(true);

                // The my-location layer needs fine or coarse location permission, so it is only
                // enabled when one is granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                googleMap.setTrafficEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                // 1 is GoogleMap.MAP_TYPE_NORMAL.
                googleMap.setMapType(1);

                // Every camera movement makes the new camera target the selection. Without the
                // overlay pin, the marker is moved to follow it.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        selectedLocation = googleMap.getCameraPosition().target;
                        if (!hasOverlayPin) {
                            if (marker == null) {
                                moveToSelection(false);
                            } else {
                                marker.setPosition(selectedLocation);
                            }
                        }
                    }
                });

                // Keeps a location set earlier through setSelectedLocation. Otherwise it falls
                // back to the last location ProfileChecker stored, then to the map's initial
                // camera target.
                if (selectedLocation == null) {
                    LocationSnapshot lastLocation = ProfileChecker.loadLastLocation(getContext());
                    if (lastLocation != null) {
                        selectedLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        selectedLocation = googleMap.getCameraPosition().target;
                    }
                }

                // Animates the camera to the selection at zoom 15.
                centerOnSelection();
            }
        });

        clearButton = v.findViewById(R.id.search_clear_button);

        searchField = v.findViewById(R.id.search_field);
        searchField.setThreshold(searchThreshold);
        searchField.setAdapter(new AddressSearchAdapter(getActivity()));

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion copies its formatted address into the field and geocodes
                // that same text.
                AddressSearchAdapter.AddressItem addressInformation = (AddressSearchAdapter.AddressItem)parent.getItemAtPosition(position);
                searchField.setText(addressInformation.getFormattedAddress());
                searchAddress(addressInformation.getFormattedAddress());
            }
        });

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Searches on the key-down of Enter only, so one key press triggers one lookup.
                // Returning false leaves the event to the default handling.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchAddress(searchField.getText().toString());
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });

        Button doneButton = v.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLocation == null) return; // the map is not ready yet
                LatLng copied = new LatLng(selectedLocation.latitude, selectedLocation.longitude);
                Activity act = getActivity();
                // Only a MainActivity host receives the result and pops this fragment; under any
                // other host, Done does nothing.
                if (act instanceof MainActivity) {
                    MainActivity ma = (MainActivity) act;
                    ma.notifyLocationChanged(requestCode, copied);
                    ma.getSupportFragmentManager().popBackStack();
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onDestroy();
    }

    /**
     * Returns silently when there is no view. Otherwise it focuses the map and, once the map is
     * ready, places a marker if no overlay pin is used. It animates to the position at
     * requestedZoom only when animate is true, so a non-animated call just positions the marker.
     */
    public void moveCamera(final LatLng position, float requestedZoom, final boolean animate) {
        final MapView mapView = findMapView(getView());
        if (mapView == null) return;

        if (!mapView.hasFocus()) {
            // Takes focus from the search field, which also hides its suggestion dropdown.
            mapView.requestFocus();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (!hasOverlayPin) {
                    if (marker == null) {
                        // Removes everything drawn on the map before adding the marker at the new
                        // position.
                        googleMap.clear();
                        MarkerOptions mo = new MarkerOptions().position(position);
                        googleMap.addMarker(mo);
                    } else {
                        marker.setPosition(position);
                    }
                }
                if (animate) {
                    googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(position, requestedZoom)
                    );
                }
            }
        });
    }

    /**
     * Meant to be called before the fragment is shown. The value survives recreation through the
     * saved state.
     */
    public void setRequestCode(String code) {
        requestCode = code;
    }

    /**
     * Called before the map is ready, this seeds the initial selection used in onMapReady. The
     * next camera move replaces it.
     */
    public void setSelectedLocation(LatLng location) {
        selectedLocation = location;
    }

    public void centerOnSelection() {
        moveToSelection(true);
    }

    /**
     * Uses zoom 15, whether or not the camera is animated.
     */
    public void moveToSelection(boolean animated) {
        moveCamera(selectedLocation, 15, animated);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each forwarder below passes the fragment's lifecycle event on to the MapView, skipping
        // it when the view no longer exists.
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapView mapView = findMapView(getView());
        // The MapView writes its own state into the same bundle that carries requestCode.
        if (mapView != null) mapView.onSaveInstanceState(outState);
        // Same key that onCreateView and onViewStateRestored read back.
        outState.putString("requestCode", requestCode);
    }

    @Override
    public void onStart() {
        super.onStart();
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        MapView mapView = findMapView(getView());
        if (mapView != null) mapView.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads requestCode again after view state restoration, with the same "unknown"
            // default as onCreateView.
            requestCode = savedInstanceState.getString("requestCode", "unknown");
        }
    }
}
