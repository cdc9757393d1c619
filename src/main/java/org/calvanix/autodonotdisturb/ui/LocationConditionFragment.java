/*
 * Edits a location activation condition: a map shows the condition's geofence as a marker and
 * circle, beside fields for the radius and nickname and buttons that change the centre. Edits from
 * the picker, the radius field and the refresh button are each written into the condition's
 * GeoFence, then saveProfileAndRefresh is called and loadMap redraws the map. Radius and picker
 * edits also schedule an AdaptiveGeofencesBGTask wakeup. The refresh path runs through a chain of
 * static nested callbacks: click listener, PlayServicesConnector, fetch callback, optional
 * one-shot location request, then the apply runnable. MapView lifecycle calls are forwarded from
 * the fragment's own lifecycle methods.
 */
package org.calvanix.autodonotdisturb.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.UUID;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofencesBGTask;
import org.calvanix.autodonotdisturb.geofence.GeoFence;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.Holder;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;

/**
 * Also acts as a PlaceListener, so MainActivity can hand it the position chosen in
 * LocationPickerFragment; onPlaceSelected filters those results by request code.
 */
public class LocationConditionFragment extends ActivationConditionFragment<LocationActivationCondition> implements PlaceListener {

    /**
     * Radius given to a region that loadMap creates when the condition has none yet; it also
     * selects zoom level 15 in loadMap.
     */
    public static final float DEFAULT_RADIUS = 1000;
    /**
     * Typed radii below this, after clamping to MIN_RADIUS, make radius_warning_text visible; at
     * or above it the warning is hidden.
     */
    public static final float RADIUS_THRESHOLD = 100; //anything below this number will show a warning
    /**
     * Lower clamp for the typed radius: a smaller value, including an empty field read as 0, is
     * stored as this value instead.
     */
    public static final int MIN_RADIUS = 25;
    /**
     * Static and not final, so one mutable instance is shared by every fragment that falls back to
     * it.
     */
    public static  LocationSnapshot DEFAULT_LOCATION = new LocationSnapshot("Generated", 0, 0); //fallback when no last known location exists

    /**
     * Read and written only by the radius watcher, so the minimum-radius toast appears at most
     * once per 5000 ms of wall-clock time.
     */
    private long lastToastTime = 0; //When the last toast was shown for the minimum circle radius
    private GoogleMap googleMap;
    private View rootView; //The original view for the fragment
    /**
     * Compared by identity in showMapViews, so a newly inflated view gets its fields filled and
     * its watchers attached again.
     */
    private View watchedView; //The view whose text fields showMapViews has filled and watched
    /**
     * Package-private so the static RefreshLocationClickListener can read and update it through
     * its fragment reference.
     */
    long lastRefreshTime = 0; //time of the last update loc click

    private LocationSnapshot buildDefaultLocation(Context context) {
        LocationSnapshot snapshot;

        LocationSnapshot lastLocation = ProfileChecker.loadLastLocation(context);

        if (lastLocation != null){
            // Sets the provider on the clone instead of the object returned by loadLastLocation.
            snapshot = lastLocation.clone();
            snapshot.setProvider("Generated");
        }else{
            // No last location means the shared DEFAULT_LOCATION instance is returned itself, not a
            // clone, so every fallback gets the same object.
            snapshot = DEFAULT_LOCATION;
        }
        return snapshot;
    }

    /**
     * The key is the condition's unique id plus a suffix, so picker results meant for another
     * condition fail the check in onPlaceSelected. Without a condition it is the empty string.
     */
    private String getSelectLocationKey(){
        if (getActivationCondition() == null) return "";
        else return getActivationCondition().getUniqueId() + "selectLocation";
    }

    /**
     * Returns null for a null view, which the lifecycle forwarders rely on when getView() is null.
     */
    MapView getMapView(View view){
        if (view == null) return null;
        return view.findViewById(R.id.map_view);
    }

    /**
     * Turns float text such as "1000.0" into "1000" and "5.0" into "5". A bare ".0" is left alone
     * by the length check, and "12.5" is returned unchanged.
     */
    private String trimTrailingZero(String value) {
        if(value.endsWith(".0") && value.length() > 2){
            return value.substring(0, value.length()-2);
        }
        return value;
    }
    private void initLocationViews(View view){
        LocationActivationCondition condition = getActivationCondition();
        // Does nothing until both the profile and the condition exist. It is called on state
        // restore, view creation and resume, so the views fill in whichever comes last.
        if (profile == null || condition == null) return;
        else {
            showMapViews(view);

            // Runs on every successful init, including each resume, with the activity passed both
            // as activity and as context.
            LocationPermissions.checkPermissions(getActivity(), getActivity());
        }
    }

    /**
     * Once the superclass has applied the restored state, the views are filled if onCreateView has
     * already run; otherwise onCreateView does it.
     */
    @Override
    public void restoreState(Bundle inState, Profile profile) {
        super.restoreState(inState, profile);

        if (rootView != null)
            initLocationViews(rootView);
    }

    /**
     * Sets the activity title, shows MainActivity's back arrow when that is the host, inflates the
     * layout, starts the MapView and wires both buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        activity.setTitle(getString(R.string.location_condition_title));
        if (activity instanceof MainActivity){
            ((MainActivity)activity).showBackArrow();
        }

        View rootView = inflater.inflate(R.layout.fragment_location_condition, container, false);
        this.rootView = rootView;


        MapView mapView = getMapView(rootView);
        if (mapView != null){
            // If restoring the MapView from the saved bundle throws, it is created again from a
            // null bundle, so the map still appears without its saved camera state.
            try{
                mapView.onCreate(savedInstanceState);
            }catch (Exception e){
                e.printStackTrace();

                mapView.onCreate(null);

            }
        }


        initLocationViews(rootView);

        Button updateButton = rootView.findViewById(R.id.update_location_button);
        updateButton.setOnClickListener(new RefreshLocationClickListener(this, rootView));

        //Change location UI button
        Button changeLocationBtn = rootView.findViewById(R.id.change_location_button);
        // Opens the picker on the current region centre. It does nothing when the host is not a
        // MainActivity, because it must both register the listener and show the fragment through
        // that class.
        changeLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null || !(activity instanceof MainActivity))
                    return;
                LatLng position;

                LocationPickerFragment locationPickerFragment = new LocationPickerFragment();

                LocationActivationCondition condition = getActivationCondition();
                // Without a profile, condition, region or stored location, the picker starts at
                // latitude 0, longitude 0.
                if (profile == null || condition == null){
                    position = new LatLng(0,0);
                }else{
                    GeoFence region = condition.getRegion();
                    LocationSnapshot snapshot;
                    if (region == null || (snapshot = region.getLocation()) == null){
                        position = new LatLng(0, 0);
                    }else{
                        position = new LatLng(snapshot.getLatitude(), snapshot.getLongitude());
                    }

                }

                locationPickerFragment.setSelectedLocation(position);

                // The request code is echoed back with the chosen place; onPlaceSelected compares
                // it against the same key.
                locationPickerFragment.setRequestCode(getSelectLocationKey());

                // Registered just before the picker is shown. It is removed again in onDestroy.
                MainActivity.registerListener(LocationConditionFragment.this);
                ((MainActivity)activity).showFragment(-1, null, locationPickerFragment, true, false);
            }
        });

        return rootView;
    }


    /**
     * Unregisters the place listener before teardown, so a late picker result no longer reaches
     * this fragment, and drops the cached GoogleMap together with the destroyed MapView.
     */
    @Override
    public void onDestroy() {
        MainActivity.unregisterListener(this);
        super.onDestroy();


        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onDestroy();
            googleMap = null;
        }
    }
    /**
     * The Maps SDK requires the host to forward its lifecycle to a MapView. This and the other
     * lifecycle overrides each forward only when the view and map view exist.
     */
    @Override
    public void onPause() {
        super.onPause();
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onPause();
        }
    }

    /**
     * Applies a picked position: other request codes are ignored, and nothing changes without a
     * condition and region. Otherwise it moves the region centre, saves the profile as modified,
     * redraws the map and schedules a geofence wakeup.
     */
    @Override
    public void onPlaceSelected(String requestCode, LatLng position) {
        if (requestCode == null || !requestCode.equals(getSelectLocationKey()))
            return;

        // Passes longitude before latitude, in the same order as ApplyLocationRunnable when it
        // builds its snapshot.
        LocationSnapshot newLocation = new LocationSnapshot("Generated", position.longitude, position.latitude);

        LocationActivationCondition condition = getActivationCondition();
        if (condition == null) return;
        GeoFence region = condition.getRegion();
        if (region == null) return;

        region.setLocation(newLocation);

        saveProfileAndRefresh(getContext(), true);
        MapView mapView;
        if ((mapView = getMapView(getView())) != null){
            loadMap(mapView);
        }

        // Each region change here and in the radius watcher asks the adaptive geofence task to
        // wake with the argument 5000.
        AdaptiveGeofencesBGTask.scheduleWakeup(getContext(), 5000);
    }

    /**
     * After the MapView resumes, the views are initialized again, so a profile or condition that
     * arrived late still fills the screen and the map is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onResume();
        }

        initLocationViews(getView());

    }

    /**
     * Hides the map and its container
     */
    protected void hideMapViews(View rootView){
        LinearLayout layout = rootView.findViewById(R.id.map_layout);
        layout.setVisibility(View.GONE);

        MapView mapView = getMapView(rootView);

        mapView.setVisibility(View.GONE);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onSaveInstanceState(outState);
        }
    }

    /**
     * Assumes the map view is present in the given view
     */
    protected void showMapViews(View rootView){
        // Makes the container and map visible and reloads the map on every call. Only the first
        // call for a given view fills the fields and attaches the text watchers.
        LinearLayout layout = rootView.findViewById(R.id.map_layout);
        layout.setVisibility(View.VISIBLE);
        MapView mapView = getMapView(rootView);
        mapView.setVisibility(View.VISIBLE);

        loadMap(mapView);
        // The fields are filled and watched once for each view; later calls (on resume) only
        // reload the map, so no watcher is added twice.
        if (watchedView == rootView) return;
        watchedView = rootView;

        LocationActivationCondition condition = getActivationCondition();
        // The location is null when any link of condition, region or location is missing; the
        // radius default just below keys off that null.
        LocationSnapshot location = (condition == null || condition.getRegion() == null || condition.getRegion().getLocation() == null) ? null :  condition.getRegion().getLocation();


        //Circle text view
        final float radius = location == null ? 5000 :condition.getRegion().getRadius();
        final EditText circleEditText = rootView.findViewById(R.id.radius_edit_text);
        // The default radius of 5000 is only shown here; nothing is written to the region until
        // the user edits the field.
        circleEditText.setText(trimTrailingZero(radius + ""));

        //If the entered radius is less than the threshold, show a warning
        circleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Parses, clamps and stores the radius on each edit. An invalid value resets the
                // text, which fires this watcher again with a value that parses.
                String valString = editable.toString();

                try {
                    // An empty field counts as 0, so clearing it clamps to MIN_RADIUS. For
                    // example, typing "10" stores 25 and shows the warning, while "150" stores 150
                    // and hides it.
                    float val = valString.length() < 1 ? 0 : Float.parseFloat(valString + "");
                    // Negative, infinite, NaN and unparsable text such as "-" or "1e" all land in
                    // the catch block below.
                    if (val < 0 || Float.isInfinite(val) || Float.isNaN(val))
                        throw new Exception();
                    else if (val < MIN_RADIUS){
                        // Toasts at most once per 5000 ms, but the clamp to MIN_RADIUS applies on
                        // every edit. The field text itself keeps the smaller number.
                        if (System.currentTimeMillis() - lastToastTime > 5000) {
                            lastToastTime = System.currentTimeMillis();
                            Toast.makeText(getContext(), getContext().getString(R.string.min_radius_toast, MIN_RADIUS + ""), Toast.LENGTH_SHORT).show();
                        }
                        val = MIN_RADIUS;
                    }

                    TextView warningTextView = getView().findViewById(R.id.radius_warning_text);
                    if (val < RADIUS_THRESHOLD){ //show the warning
                        warningTextView.setVisibility(View.VISIBLE);
                    }else{
                        warningTextView.setVisibility(View.GONE);
                    }


                    if (getActivationCondition() != null){
                        GeoFence region = getActivationCondition().getRegion();
                        if (region != null){
                            // Records whether the radius actually changed, so re-setting the same
                            // text does not mark the profile as modified.
                            boolean modified = region.getRadius() != val;

                            region.setRadius(val);

                            saveProfileAndRefresh(getContext(), modified);

                            MapView mapView;
                            if ((mapView = getMapView(rootView)) != null){
                                loadMap(mapView);
                            }
                            AdaptiveGeofencesBGTask.scheduleWakeup(getContext(), 5000);
                        }
                    }
                }catch(Exception e) {
                    // Restores the field to the stored radius, or 5000 without a location. Unlike
                    // the first fill, the text is not passed through trimTrailingZero, so it reads
                    // like "1000.0".
                    LocationActivationCondition condition = getActivationCondition();
                    LocationSnapshot location = (condition == null || condition.getRegion() == null || condition.getRegion().getLocation() == null) ? null : condition.getRegion().getLocation();
                    final float radius = location == null ? 5000 : condition.getRegion().getRadius();
                    circleEditText.setText(radius + "");
                }

            }
        });

        //Nickname
        EditText nicknameText = rootView.findViewById(R.id.nickname_edit_text);
        // The nickname is prefilled only when the condition reports one; otherwise the field keeps
        // its layout content.
        if (activationCondition != null && activationCondition.hasNickname()){
            nicknameText.setText(activationCondition.getNickname(getContext()));
        }
        nicknameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Each keystroke stores the nickname and saves the profile with the modified flag
                // false, and no map reload or geofence wakeup follows.
                if (activationCondition != null){
                    activationCondition.setNickname(getContext(), text);
                    saveProfileAndRefresh(getContext(), false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onStart();
        }
    }

    /**
     * Asks the MapView for its GoogleMap on the UI thread and redraws it in the ready callback. If
     * the fragment has no activity, nothing is requested.
     */
    protected void loadMap(final MapView mapView){
        final OnMapReadyCallback cb = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // The map is cached before the checks below, so it is kept even when there is no
                // profile, condition or region to draw.
                googleMap = map;
                LocationActivationCondition condition = getActivationCondition();
                // With no profile, condition or region the map is left as it is, neither cleared
                // nor redrawn.
                if (profile == null || condition == null || condition.getRegion() == null) return;
                googleMap.clear();
                googleMap.setMapType(1);

                //Settings for the map:
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                googleMap.setBuildingsEnabled(true);
                googleMap.setTrafficEnabled(false);

                if (getContext() == null)
                    return;
                // The my-location layer is enabled when either fine or coarse location permission
                // is granted.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||  ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                    googleMap.setMyLocationEnabled(true);
                }


                //Create the circle and center it
                LocationSnapshot snapshot = (condition.getRegion() == null || condition.getRegion().getLocation() == null) ? null : condition.getRegion().getLocation();
                // When the condition reports no region, a new one is created from the last known
                // location (or the shared default) with a random id and DEFAULT_RADIUS, and stored
                // on the condition.
                if (!condition.hasRegion()){
                    snapshot = buildDefaultLocation(getContext());
                    condition.setRegion(getContext(), new GeoFence(UUID.randomUUID().toString()+"geofence", snapshot, DEFAULT_RADIUS));
                }

                double lat = snapshot == null ? 0 : snapshot.getLatitude();
                double  lng = snapshot == null ? 0 : snapshot.getLongitude();

                // The radius falls back to 5000 only when there is no snapshot; lat and lng then
                // fall back to 0.
                float radius = (snapshot == null) ? 5000 : condition.getRegion().getRadius();
                final LatLng position = new LatLng(lat, lng);

                googleMap.addMarker(new MarkerOptions().position(position).title(getString(R.string.marker_title)));

                // Fills the circle with an ARGB color with partial alpha and no stroke, so the map
                // shows through the region.
                googleMap.addCircle(new CircleOptions().center(position).radius(radius).strokeWidth(0).fillColor(0x550000FF));

                // Picks zoom from the radius bands, upper bounds inclusive. For example, the
                // default 1000 gives 15, 5000 gives 10, 30 gives 20, and anything above 100000
                // gives 1.
                final float zoomLevel;
                if (radius <= 30){
                    zoomLevel = 20;
                }else if (radius <= 1000){
                    zoomLevel = 15;
                }else if (radius <= 10000){
                    zoomLevel = 10;
                }else if (radius <= 100000){
                    zoomLevel = 5;
                }else
                    zoomLevel = 1;
                // Zooms first, then centres, as two separate camera moves.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            }
        };
        Runnable loadMapRunnable = new Runnable() {
            @Override
            public void run() {
                mapView.getMapAsync(cb);
            }
        };


        // runOnUiThread is used because loadMap is also called from location callbacks that may
        // not run on the main thread.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(loadMapRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        MapView mv;
        if ((mv = getMapView(getView())) != null){
            mv.onStop();
        }
    }

    /**
     * Run on click event
     */
    static class RefreshLocationClickListener implements View.OnClickListener {

        /**
         * The fragment is held directly, so the nested callbacks reach its fields and methods
         * through this listener rather than through an outer-class reference.
         */
        final LocationConditionFragment fragment;
        final View view;

        RefreshLocationClickListener(LocationConditionFragment fragment, View view) {
            this.fragment = fragment;
            this.view = view;
        }

        @Override
        public void onClick(View view) {
            // lastRefreshTime is only advanced when the toast is shown. Clicks within 5000 ms of
            // it still fetch a location, but without either toast.
            boolean isShowToast = false;
            if (System.currentTimeMillis() - fragment.lastRefreshTime > 5000){ // 5 seconds have elapsed
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.updating_location), Toast.LENGTH_SHORT).show();
                fragment.lastRefreshTime = System.currentTimeMillis();

                isShowToast = true;
            }


            // A new connector is created on each click. The first callback receives the
            // GoogleApiClient, and the second only destroys the connector.
            PlayServicesConnector connector = new PlayServicesConnector();

            connector.execute(DNDService.getServiceOrContext(fragment.getContext()),
                    new LocationFetchCallback(this, isShowToast, connector),
                    new DestroyConnectorCallback(this, connector));




            // The location fetch has already been started; this part only shows MainActivity's
            // interstitial ad when that is the host.
            FragmentActivity activity = fragment.getActivity();
            if (activity == null || !(activity instanceof MainActivity)) {
                return;
            }


            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.showInterstitialAd();

        }


        /**
         * Keeps the click listener but uses only the connector, which it destroys when invoked.
         */
        static class DestroyConnectorCallback implements Callback<Void> {
            final RefreshLocationClickListener clickListener;
            private final PlayServicesConnector connector;

            DestroyConnectorCallback(RefreshLocationClickListener clickListener, PlayServicesConnector connector) {
                this.clickListener = clickListener;
                this.connector = connector;
            }

            @Override
            public void accept(Void object) {

                connector.destroy();

            }
        }

        /**
         * Run when a google api client has been fetched
         */
        static class LocationFetchCallback implements Callback<GoogleApiClient> {

            /**
             * shouldToast carries the click's throttle decision through to ApplyLocationRunnable,
             * which shows the "location updated" toast only when it is true.
             */
            private final RefreshLocationClickListener clickListener;
            private final boolean shouldToast;
            private final PlayServicesConnector connector;


            public LocationFetchCallback(RefreshLocationClickListener clickListener,
                                         boolean shouldToast, PlayServicesConnector connector) {
                this.clickListener = clickListener;
                this.shouldToast = shouldToast;
                this.connector = connector;
            }

            @Override
            public void accept(GoogleApiClient client) {
                // The finally block destroys the connector on every path: after the permission
                // return, after the one-shot request is registered, and after an immediate apply.
                try {
                    // It bails out only when neither fine nor coarse permission is granted, asking
                    // for permission instead of fetching.
                    if (ContextCompat.checkSelfPermission(clickListener.view.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(clickListener.view.getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                        LocationPermissions.checkPermissions(clickListener.fragment.getActivity(), clickListener.fragment.getContext());
                        return;
                    }
                    // The holder lets LocationUpdateCallback replace the null last location with a
                    // fresh fix before ApplyLocationRunnable reads it.
                    final Holder<Location> lastKnownLocationHolder = new Holder<>(LocationServices.FusedLocationApi.getLastLocation(client));

                    final ApplyLocationRunnable applyRunnable = new ApplyLocationRunnable(this, lastKnownLocationHolder);
                    boolean foundUsefulLocation = !(lastKnownLocationHolder.value == null);
                    if (!foundUsefulLocation) {
                        // Without a last known location it asks for a single high-accuracy fix
                        // that expires after 20000 ms, delivered on the main looper.
                        LocationRequest request = new LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setExpirationDuration(20000)
                                .setNumUpdates(1);

                        LocationServices.getFusedLocationProviderClient(clickListener.view.getContext())
                                .requestLocationUpdates(request, new LocationUpdateCallback(this, lastKnownLocationHolder, applyRunnable),
                                        Looper.getMainLooper());
                    } else {

                        applyRunnable.run();
                    }
                }finally {
                    connector.destroy();
                }
            }
            /**
             * The listener for the one-shot request: it reports unavailability with a toast and
             * hands a received fix to the apply runnable.
             */
            static class LocationUpdateCallback extends LocationCallback {

                private final LocationFetchCallback fetchCallback;
                private final Holder<Location> lastKnownLocationHolder;
                private final Runnable applyRunnable;

                public LocationUpdateCallback(LocationFetchCallback fetchCallback,
                                              Holder<Location> lastKnownLocationHolder,
                                              Runnable applyRunnable) {
                    this.fetchCallback = fetchCallback;
                    this.lastKnownLocationHolder = lastKnownLocationHolder;
                    this.applyRunnable = applyRunnable;
                }
                /**
                 * Shows the long toast only when availability is false and the fragment still has
                 * an activity.
                 */
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    boolean isLocationAvailable = locationAvailability.isLocationAvailable();
                    Activity activity = fetchCallback.clickListener.fragment.getActivity();
                    if (!isLocationAvailable && activity != null) {
                        activity.runOnUiThread(new ShowLocationUnavailableToastRunnable(this));

                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location loc = locationResult.getLastLocation();

                    // Overwrites the holder that the apply runnable was built with, so the
                    // runnable uses this fix.
                    lastKnownLocationHolder.value = loc; //now we use the received location

                    applyRunnable.run();
                }


                /**
                 * Reaches the fragment through the callback chain to show the "location
                 * unavailable" toast.
                 */
                static class ShowLocationUnavailableToastRunnable implements Runnable {
                    final LocationUpdateCallback locationUpdateCallback;

                    ShowLocationUnavailableToastRunnable(LocationUpdateCallback locationUpdateCallback) {
                        this.locationUpdateCallback = locationUpdateCallback;
                    }

                    @Override
                    public void run() {

                        LocationConditionFragment fragment = locationUpdateCallback.fetchCallback.clickListener.fragment;
                        Toast.makeText(fragment.getContext(),
                                fragment.getString(R.string.location_unavailable),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }


            /**
             * Writes the fetched location into the region, then saves the profile as modified and
             * redraws the map.
             */
            static class ApplyLocationRunnable implements Runnable {
                private final LocationFetchCallback fetchCallback;
                private final Holder<Location> holder;

                ApplyLocationRunnable(LocationFetchCallback callback, Holder<Location> holder) {
                    this.fetchCallback = callback;
                    this.holder = holder;
                }

                @Override
                public void run() {
                    LocationSnapshot lastLocation = ProfileChecker.loadLastLocation(fetchCallback.clickListener.view.getContext());
                    // When the fetched fix counts as a significant move from the stored last
                    // location, the stored location replaces it.
                    if (lastLocation != null && ProfileChecker.isSignificantMove(lastLocation.toLocation(), holder.value)){
                        holder.value = lastLocation.toLocation();
                    }
                    // Builds the snapshot in the same argument order as onPlaceSelected, longitude
                    // first.
                    LocationSnapshot fetchedLocation = new LocationSnapshot("Generated", holder.value.getLongitude(), holder.value.getLatitude());

                    LocationActivationCondition condition = fetchCallback.clickListener.fragment.getActivationCondition();
                    // Without a profile, condition or region the fetched location is discarded,
                    // with no toast and no save.
                    if (fetchCallback.clickListener.fragment.profile != null && condition != null) {
                        GeoFence region = condition.getRegion();
                        if (region != null){
                            region.setLocation(fetchedLocation);

                            Activity activity = fetchCallback.clickListener.fragment.getActivity();
                            // The toast is posted to the UI thread because this runnable may be
                            // run from the fetch callback as well as from the main looper.
                            if (fetchCallback.shouldToast && activity != null) {
                                activity.runOnUiThread(new ShowLocationUpdatedToastRunnable(this));
                            }

                            // Unlike the picker and radius paths, no AdaptiveGeofencesBGTask
                            // wakeup is scheduled after this save.
                            fetchCallback.clickListener.fragment.saveProfileAndRefresh(fetchCallback.clickListener.view.getContext(), true);

                            MapView mapView;
                            if ((mapView = fetchCallback.clickListener.fragment.getMapView(fetchCallback.clickListener.view)) != null) {
                                fetchCallback.clickListener.fragment.loadMap(mapView);
                            }

                        }
                    }
                }

                /**
                 * Shows the short "location updated" toast through the fragment reached by the
                 * callback chain.
                 */
                static class ShowLocationUpdatedToastRunnable implements Runnable {
                    final ApplyLocationRunnable applyLocationRunnable;

                    ShowLocationUpdatedToastRunnable(ApplyLocationRunnable applyLocationRunnable) {
                        this.applyLocationRunnable = applyLocationRunnable;
                    }

                    @Override
                    public void run() {
                        Toast.makeText(applyLocationRunnable.fetchCallback.clickListener.fragment.getContext(),
                                applyLocationRunnable.fetchCallback.clickListener.fragment.getString(R.string.location_updated),
                                Toast.LENGTH_SHORT)
                        .show();
                    }
                }
            }
        }
    }



}
