/*
 * Hosts the main screen: a toolbar, a navigation drawer that lists every saved profile, a banner
 * ad slot and a content area whose page showFragment swaps. onCreate sets up billing, the drawer
 * and restored state, then starts a loader thread. A broadcast receiver for premium changes calls
 * refreshAfterProfileCheck, which rebuilds the drawer menu and reloads home, or defers that reload
 * to onResume while the activity is paused. Drawer item ids lead back to profiles through
 * menuProfileMap, which refreshNavigationMenu rebuilds on every call. Premium state, prices and
 * purchases come from PremiumStatusManager and gate the profile limit, the banner and the premium
 * page, while data export, import and log export go through the system document picker and return
 * in onActivityResult.
 */
package org.calvanix.autodonotdisturb.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.LocationTracker;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.dataserial.SerialConfig;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofencesBGTask;
import org.calvanix.autodonotdisturb.rating.RatePromptManager;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.language.LanguageSettings;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.premium.PremiumStatusManager;
import org.calvanix.autodonotdisturb.premium.ProfileStore;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.settings.SettingsFragment;
import org.calvanix.autodonotdisturb.util2.AppReset;
import org.calvanix.autodonotdisturb.util2.Callback;
import org.calvanix.autodonotdisturb.util2.ConfigException;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.util2.PlayServicesErrorDialog;
import org.calvanix.autodonotdisturb.util2.Preferences;
import org.calvanix.autodonotdisturb.util2.Timing;

/**
 * Acts as the drawer's item listener and as a listener for default shared preference changes, of
 * which only the language key is acted on. It also receives runtime permission results and strips
 * location or calendar conditions from profiles when those permissions are refused.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
     * value must stay distinct from the others and from codes used elsewhere in the activity.
     */
    public static final int REQUEST_EXPORT_DATA = 3595;
    public static final int REQUEST_IMPORT_DATA = 3596;
    public static final int REQUEST_CODE_RESERVED = 23;
    public static final int REQUEST_EXPORT_LOG = 3597;

    /**
     * Backed by a WeakHashMap, so registering does not keep a listener alive, and a listener that
     * is garbage-collected drops out of the set. The field is static, so every instance of this
     * activity shares one set.
     */
    private static Set<PlaceListener> registeredListeners = Collections.newSetFromMap(new WeakHashMap<PlaceListener, Boolean>());
    private static long sessionStartTime;
    /**
     * Sentinel navId for openProfileFragment meaning the caller has no drawer item. In that case
     * the id is looked up in menuProfileMap.
     */
    public static int NO_SELECTION_ID = -2;

    InterstitialAd interstitialAd;
    AdView bannerAdView;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;

    Runnable pendingRunnable = null;

    /**
     * Registered in onCreate for PremiumStatusManager.premiumChangedAction. onDestroy unregisters
     * it and sets it to null, and the null check there prevents a second unregister.
     */
    BroadcastReceiver profileCheckReceiver = null;

    /**
     * Cleared by onPause, onSaveInstanceState and onDestroy and set again by onResume or a
     * restore. refreshAfterProfileCheck reads it to decide whether it may swap fragments now or
     * must leave the reload to onResume.
     */
    boolean isResumed = true;
    /**
     * showBackArrow clears it and showDrawerToggle sets it. While it is false, the drawer listener
     * built in onCreate turns any drawer opening into a back step.
     */
    private boolean drawerIndicatorEnabled = true;//Whether or not the drawer is being used
    private boolean pendingHomeReload = false;//Whether or not to reload home on resume
    private int headerLayout = 0;//Layout of the nav drawer header, 0 while none is set
    /**
     * Monitor for initAds, which both the loader thread and the UI thread can reach.
     */
    private Object adLock = new Object();

    /**
     * Bundle keys that onSaveInstanceState writes and restoreState reads back.
     */
    private final String KEY_IS_DISPLAYING_HOME = "isDisplayingHome";
    private final String KEY_LAST_ADVERT_TIME = "lastAdvertTime";

    private boolean isDisplayingHome = true;//We display Home by default
    /**
     * Maps each drawer item id that refreshNavigationMenu added to its profile, with ids counting
     * up from 1 in sorted name order. onNavigationItemSelected falls back to this map for any id
     * that matches no fixed menu item.
     */
    private Map<Integer, Profile> menuProfileMap = new HashMap<>();

    /**
     * Epoch millis of the last interstitial ad, 0 until set, and saved across recreation. At 0,
     * maybeShowInterstitialAd sees a very large gap and shows an ad.
     */
    long lastAdvertTime = 0L;
    Random random = new Random();
    /**
     * Epoch millis of the last trial prompt. showHomeFragment waits two minutes after it before
     * prompting again. The value is not saved in the instance state, so it starts at 0 in each new
     * instance.
     */
    long lastTrialPromptTime = 0;

    public MainActivity() {
        super();
    }

    public static void registerListener(PlaceListener l) {
        registeredListeners.add(l);
    }

    /**
     * Builds the request that updateBannerAd loads. The AdMob adapter extras bundle carries npa
     * set to 1, the adapter's flag for non-personalized ads.
     */
    private AdRequest buildAdRequest(){
        ProfileChecker.loadLastLocation(getApplicationContext());

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Returns a copy, so callers such as notifyLocationChanged can iterate while listeners
     * register or unregister. Any null entries are gathered from a snapshot first and removed
     * afterwards, so the weak set is never changed while it is being iterated.
     */
    public static Set<PlaceListener> getListeners() {
        Set<PlaceListener> nulls = new HashSet<>();

        for (PlaceListener l : new HashSet<>(registeredListeners)) {
            if (l == null) {
                nulls.add(l);
            }
        }
        registeredListeners.removeAll(nulls);
        return new HashSet<>(registeredListeners);
    }

    /**
     * @return True if premium features are available
     */
    public static boolean isPremiumUser(Context context) {
        // Every ad decision and the three-profile limit in this class depend on this result.
        return PremiumStatusManager.getInstance(context).hasPremiumAccess(context);
    }

    /**
     * @return True once the billing service is ready, so the purchase state is known
     */
    public static boolean hasActiveSubscription(Context context) {
        return PremiumStatusManager.getInstance(context).hasActiveSubscription();
    }

    /**
     * Called from onCreate and again from onRestoreInstanceState with the same bundle. With no
     * bundle, only isResumed is set. Each key is applied only when present, so a bundle without
     * them keeps the field defaults: home shown and last ad time 0.
     */
    private void restoreState(Bundle savedInstanceState) {
        isResumed = true;
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey(KEY_LAST_ADVERT_TIME)) {
            lastAdvertTime = savedInstanceState.getLong(KEY_LAST_ADVERT_TIME, 0);
        }

        if (savedInstanceState.containsKey(KEY_IS_DISPLAYING_HOME)) {
            isDisplayingHome = savedInstanceState.getBoolean(KEY_IS_DISPLAYING_HOME, true);
            // A false value does not change the page here; the content area keeps whatever
            // fragments the framework restores on recreation.
            if (isDisplayingHome) {
                showHomeFragment();
            }
        }
    }

    public static void unregisterListener(PlaceListener l) {
        registeredListeners.remove(l);
    }

    /**
     * Init ads for non-premium users if not already init
     */
    private void initAdsIfNeeded() {
        // Premium users never get ads initialized here. For other users, initAds runs only while
        // interstitialAd is still null.
        if (isPremiumUser(getApplicationContext())) return;
        if(interstitialAd == null) {
            initAds();
        }
    }

    public static void setSessionStartTime(long sessionStartTime) {
        MainActivity.sessionStartTime = sessionStartTime;
    }

    /**
     * The callback's work is posted with runOnUiThread because it builds and shows a dialog, which
     * must happen on the UI thread. The toast tells the user the request is in progress while the
     * store works.
     */
    private void startTrial() {
        Toast.makeText(this, getString(R.string.trial_starting), Toast.LENGTH_SHORT).show();
        ProfileStore.getInstance(MainActivity.this).requestTrialStart(MainActivity.this, MainActivity.this, new Callback<Boolean>() {
            @Override
            public void accept(final Boolean success) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RollingLog.loadInstance(MainActivity.this).logMessage("Trial start success: " + String.valueOf(success), true);

                        String description;
                        // A failed start is split by hasUsedTrial: a trial already used gets its
                        // own message, and any other failure gets the generic one.
                        if (success) {
                            description = MainActivity.this.getString(R.string.trial_started);
                        } else {
                            if (ProfileStore.getInstance(MainActivity.this).hasUsedTrial(MainActivity.this)) {
                                description = MainActivity.this.getString(R.string.trial_already_used);
                            } else {
                                description = MainActivity.this.getString(R.string.trial_start_failed);
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(MainActivity.this.getString(R.string.trial_result_title));
                        builder.setIcon(R.drawable.ic_dialog_premium);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.setMessage(description);
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * Free users are capped at three profiles. With 3 or more saved, the premium dialog naming the
     * monthly price appears and no page opens. With 2 saved, the editor opens so a third can be
     * made.
     */
    public void openNewProfileFragment() {
        if (!isPremiumUser(getApplicationContext())) {
            ProfileManager profileManager = ProfileManager.loadInstance(getApplicationContext());
            if (profileManager.getProfiles().size() >= 3) {
                showPremiumRequiredDialog(getString(R.string.profile_limit_reached, getMonthlyPrice()));
                return;
            }
        }

        ProfileEditFragment fragment = new ProfileEditFragment();
        String title = ProfileEditFragment.buildTitle(getApplicationContext(), getString(R.string.new_profile));
        showFragment(R.id.newProfile, title, fragment, true, true);
    }

    /**
     * A null profile falls back to home. This covers an id that onNavigationItemSelected could not
     * find in menuProfileMap.
     */
    public void openProfileFragment(int navId, Profile profile) {
        if (profile == null) {
            showHomeFragment();
            return;
        }

        // When the caller gives no drawer id, the map is searched for an entry equal to the
        // profile so the matching item gets checked. If several entries match, the last one
        // iterated wins. If none match, navId stays NO_SELECTION_ID and is passed on unchanged.
        if (navId == NO_SELECTION_ID) {
            for (Map.Entry<Integer, Profile> e : menuProfileMap.entrySet()) {
                if (e.getValue().equals(profile)) {
                    navId = e.getKey();
                }
            }
        }

        //User clicked a profile in nav menu
        ProfileFragment fragment = new ProfileEditFragment();
        fragment.setProfile(profile);

        String title = ProfileEditFragment.buildTitle(getApplicationContext(), profile.getName());
        showFragment(navId, title, fragment, true, true);
    }

    /**
     * Set a menu item as checked
     */
    public void setCheckedNavigationItem(int id) {
        // Returns quietly when the layout has no navigation view.
        NavigationView navigationView = findViewById(R.id.navigationView);
        if (navigationView == null) return;
        navigationView.setCheckedItem(id);
    }

    /**
     * Lets the user pick a file to export the app data to
     */
    public void exportData() {
        // Below Lollipop the method stops with a toast, and no picker opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "Unsupported on Android KitKat (4.4)", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Suggests a file name made of the prefix, a space and today's date as four-digit year,
        // month and day joined by underscores.
        intent.putExtra(Intent.EXTRA_TITLE, "AutoDoNotDisturbData " + new SimpleDateFormat("yyyy_MM_dd").format(new Date()));

        // The chosen URI comes back in onActivityResult under REQUEST_EXPORT_DATA. Nothing is
        // written until then.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.export_data)), REQUEST_EXPORT_DATA);
    }

    /**
     * The label getters wrap the raw price strings in format resources. Both the one-time label
     * and the trial label use getMonthlyPrice's value.
     */
    public String getAnnualPriceLabel() {
        return getString(R.string.price_format, getAnnualPrice());
    }


    public String getOneTimePriceLabel() {
        return getString(R.string.price_format, getMonthlyPrice());
    }

    public String getSubscriptionPriceLabel() {
        return getString(R.string.subscription_price_format, getSubscriptionPrice());
    }

    public String getLifetimePriceLabel() {
        return getString(R.string.price_format, getLifetimePrice());
    }

    public String getTrialLabel() {
        return getString(R.string.trial_label, getMonthlyPrice());
    }

    /**
     * Raw price strings come straight from PremiumStatusManager; this class only formats them.
     */
    public String getAnnualPrice() {
        return PremiumStatusManager.getInstance(getApplicationContext()).getPremiumPriceAnnual();
    }

    public String getMonthlyPrice() {
        return PremiumStatusManager.getInstance(getApplicationContext()).getPremiumPrice();
    }

    public String getSubscriptionPrice() {
        return PremiumStatusManager.getInstance(getApplicationContext()).getPremiumPriceSub();
    }

    public String getLifetimePrice() {
        return PremiumStatusManager.getInstance(getApplicationContext()).getPremiumPriceOtp();
    }

    /**
     * Accepts any MIME type, so the file is checked only when SerialConfig parses it in
     * onActivityResult under REQUEST_IMPORT_DATA.
     */
    public void importData() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.import_data)), REQUEST_IMPORT_DATA);
    }

    /**
     * Timing is logged outside the lock. Inside it, the interstitialAd check and the
     * MobileAds.initialize call form one step, so a caller on the other thread cannot run between
     * them. The completion listener does nothing.
     */
    public void initAds() {
        Timing.startTiming("ADSINIT");

        synchronized (adLock) {
            if (interstitialAd != null) return;

            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus status) {

                }
            });
        }

        Timing.logTiming("ADSINIT");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Fixed menu ids are matched first, and any other id is treated as a profile item and
        // looked up in menuProfileMap. The drawer is closed for every item, and returning true
        // marks the tapped item as selected.
        int id = menuItem.getItemId();
        DrawerLayout layout = findViewById(R.id.drawerLayout);

        switch (id) {
            case R.id.newProfile:
                this.openNewProfileFragment();
                break;
            case R.id.premium:
                this.openPremiumPage();
                break;
            case R.id.pauseDND:
                // Opened from the drawer, the pause page is told it was not reached from a
                // profile. openTimedProfileSettingsFromHome opens the same page with true.
                PauseFragment fragment = new PauseFragment();
                fragment.setNavigatedFromProfile(false);
                String title = getString(R.string.pause_dnd);
                showFragment(R.id.pauseDND, title, fragment, true, true);
                break;
            case R.id.nav_settings:
                this.openSettingsFragment();
                break;
            case R.id.home:
                showHomeFragment();
                break;
            default:
                Profile profile = menuProfileMap.get(id);
                openProfileFragment(id, profile);
        }

        layout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Holds the PremiumStatusManager monitor while it checks that billing is ready and launches
     * the flow, so other code locking the same monitor cannot run between the check and the
     * launch. A billing service that is not ready and a false return from subscribe both end in
     * the same toast. This path subscribes to the annual SKU.
     */
    public void buyPremiumAnnual(View view) {
        Log.i("AutoDoNotDisturb", "PREMIUM SUBSCRIBING ANNUALLY!");
        PremiumStatusManager p = PremiumStatusManager.getInstance(getApplicationContext());
        synchronized (p.getMonitor()) {
            if (!p.isBillingReady()) {
                Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
            } else {
                BillingProcessor processor = p.getBillingProcessor(getApplicationContext());
                Log.i("AutoDoNotDisturb", "Opening subscribe dialog");
                boolean success = processor.subscribe(this, PremiumStatusManager.skuPremiumAnnual);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same pattern as buyPremiumAnnual, but a one-time purchase of the OTP SKU through purchase
     * instead of subscribe.
     */
    public void buyPremiumOtp(View view) {
        Log.i("AutoDoNotDisturb", "PREMIUM BUYING!");

        PremiumStatusManager p = PremiumStatusManager.getInstance(getApplicationContext());
        synchronized (p.getMonitor()) {
            if (!p.isBillingReady()) {
                Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
            } else {
                BillingProcessor processor = p.getBillingProcessor(getApplicationContext());
                Log.i("AutoDoNotDisturb", "Opening purchase dialog");
                boolean success = processor.purchase(this, PremiumStatusManager.skuPremiumOtp);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same pattern again, subscribing to the base premium SKU.
     */
    public void buyPremiumSub(View view) {
        Log.i("AutoDoNotDisturb", "PREMIUM SUBSCRIBING!");
        PremiumStatusManager p = PremiumStatusManager.getInstance(getApplicationContext());
        synchronized (p.getMonitor()) {
            if (!p.isBillingReady()) {
                Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
            } else {
                BillingProcessor processor = p.getBillingProcessor(getApplicationContext());
                Log.i("AutoDoNotDisturb", "Opening subscribe dialog");
                boolean success = processor.subscribe(this, PremiumStatusManager.skuPremium);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.billing_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Click handler with the View signature used by layout onClick attributes; the view is
     * ignored.
     */
    public void createNewProfile(View view) {
        openNewProfileFragment();
    }

    /**
     * Builds a plain-text status report of location, profile counts, service state, geofences and
     * timing settings, and puts it in the debug text view.
     */
    public void debugStuff(View view) {
        TextView textView = findViewById(R.id.debugTextView);
        LocationSnapshot lastLoc = ProfileChecker.loadLastLocation(getApplicationContext());

        String text = "";
        text += "Info:\n";

        text += "Last known location: \n";
        text += (lastLoc == null ? "None" : "Lat: " + lastLoc.getLatitude() + " Long: " + lastLoc.getLongitude());
        text += "\n";

        text += "Valid profiles: " + ActiveProfileManager.getInstance(getApplicationContext()).getValidProfiles().size() + "\n";
        text += "Nearby Profiles: " + AdaptiveGeofences.getInstance(getApplicationContext()).getNearbyProfiles().size() + "\n";

        text += "Service running: " + DNDService.isRunning() + " GAH Running: " + (DNDService.getController() == null ? "false" : !DNDService.getController().isDestroyed()) + "\n";
        text += "Loc update service running: " + LocationTracker.getSharedInstance(getApplicationContext()).isTracking() + "\n";

        text += "Adaptive Geofences: " + AdaptiveGeofences.getInstance(getApplicationContext()).getGeofences().size() + "\n";

        text += "Time between bg takss: " + Preferences.getBackgroundTaskInterval(this) + "\n";
        text += "Time for bg loc expiry: " + Preferences.getBackgroundLocationExpiry(this) + "\n";
        text += "Time between loc updates: " + Preferences.getLocationTaskInterval(this) + "\n";

        // A value of -1 means no run is recorded and is carried into both fields. For 125000 ms,
        // secs is 125, mins is floor(125 / 60.0) = 2, and secs % 60 prints 5. For -1, mins is -1,
        // and -1 % 60 also prints -1.
        long timeSinceLast = ProfileChecker.getTimeSinceLastRun();
        long secs = timeSinceLast == -1 ? -1 : timeSinceLast / 1000;
        long mins = timeSinceLast == -1 ? -1 : (long) Math.floor(secs / 60.0);

        text += "Time since last profilecheck: \nMins: " + mins + " Secs: " + secs % 60;

        textView.setText(text);
    }

    /**
     * Uses -1 so no drawer item is checked. The page goes on the back stack and never triggers an
     * ad.
     */
    public void openSettingsFragment() {
        String title = getString(R.string.settings);
        showFragment(-1, title, new SettingsFragment(), true, false);
    }

    /**
     * showFragment clears isDisplayingHome, so the flag is set back to true only after it returns.
     * Home clears the back stack, becomes the root page and shows no ad.
     */
    public void showHomeFragment() {
        showFragment(R.id.home, getString(R.string.home), new ProfileListFragment(), false, false);
        isDisplayingHome = true;

        //Prompt for trial
        if (ProfileStore.getInstance(MainActivity.this).shouldPromptTrial(MainActivity.this) && System.currentTimeMillis() - lastTrialPromptTime > 2 * 60 * 1000) {
            // Prompts only when the store allows it and more than 2 * 60 * 1000 = 120000 ms have
            // passed since the last prompt. Because lastTrialPromptTime starts at 0, the first
            // eligible home visit prompts.
            showTrialPromptDialog();
            lastTrialPromptTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows a fragment, optionally adding it to the backstack
     * @param navId nav item to check, or -1 for none
     * @param title
     * @param fragment
     * @param addToBackStack
     * @param showAd whether to show an interstitial ad
     */
    public void showFragment(int navId, String title, Fragment fragment, boolean addToBackStack, boolean showAd) {
        // Cleared for every page; showHomeFragment sets it back after this returns.
        isDisplayingHome = false;

        // The new page replaces whatever is in content_main.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment);
        if (!addToBackStack) {
            // Without a back stack entry, every entry is popped (a null name with the inclusive
            // flag), so the new page becomes the root and Back then leaves the activity instead of
            // returning to an earlier page.
            this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            transaction.addToBackStack(null);
        }

        transaction.commit();
        if (title != null)
            setTitle(title);

        NavigationView navigationView = findViewById(R.id.navigationView);
        // A value of -1 leaves the drawer's checked item unchanged.
        if (navId != -1) {
            navigationView.setCheckedItem(navId);
        }

        // With showAd set, showInterstitialAd is called at once, bypassing the timing rules in
        // maybeShowInterstitialAd.
        if (showAd) {
            showInterstitialAd();
        }
    }

    /**
     * Iterates the copy from getListeners, so a listener may unregister itself inside
     * onPlaceSelected without breaking the loop.
     */
    public void notifyLocationChanged(String requestCode, LatLng latLng) {
        for (PlaceListener placeListener : getListeners()) {
            placeListener.onPlaceSelected(requestCode, latLng);
        }
    }

    /**
     * Refreshes the banner ad, the nav menu and the home page.
     */
    public void refreshAfterProfileCheck() {
        updateBannerAd();
        try {
            // A ConfigException here means ProfileManager has not loaded yet; the menu is left as
            // it was.
            refreshNavigationMenu();
        } catch (ConfigException e) {
            //No matter
        }

        // Fragment transactions are not allowed once the instance state is saved. While the
        // activity is not resumed, the reload is flagged and onResume performs it.
        if (isResumed) {
            showHomeFragment();
        } else {
            pendingHomeReload = true;
        }
    }

    /**
     * Posted to the UI thread by the loader thread. After the permission check, it starts ads for
     * users who are not premium.
     */
    public void checkPermissions() {
        Timing.startTiming("PERMS");
        LocationPermissions.checkPermissions(this, getApplicationContext());
        Timing.logTiming("PERMS");

        initAdsIfNeeded();
    }

    /**
     * Reached from the options menu. Reruns the profile checks in the background and sends the
     * adaptive geofence task its trigger.
     */
    public void restartBackgroundServices() {
        ProfileChecker.runChecksInBackground(getApplicationContext());
        AdaptiveGeofencesBGTask.sendTrigger(getApplicationContext());
    }

    /**
     * Hides the banner for premium users. For others it shows the banner and loads a fresh
     * request. Runs at startup and after each premium change broadcast.
     */
    public void updateBannerAd() {
        if (bannerAdView == null) {
            return;
        }

        if (isPremiumUser(getApplicationContext())) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }

        bannerAdView.setVisibility(View.VISIBLE);
        AdRequest request = buildAdRequest();
        bannerAdView.loadAd(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Each handled code returns early when the picker was cancelled. Any other code goes to
        // the superclass, so other requests still get their default handling.
        switch (requestCode) {
            case REQUEST_EXPORT_DATA:
                if (resultCode != Activity.RESULT_OK) return;
                try {
                    Uri uri = resultData.getData();

                    SerialConfig config = new SerialConfig();
                    // Settings are captured into a SerialConfig first and then written to a stream
                    // opened on the chosen URI. Any exception in these steps is logged and ends in
                    // the failure toast.
                    config.captureSettings(this);

                    OutputStream st = getContentResolver().openOutputStream(uri);
                    config.writeTo(st, this);
                    Toast.makeText(this, getString(R.string.export_success), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("AutoDoNotDisturb", e.getMessage(), e);
                    Toast.makeText(this, getString(R.string.export_failed), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_IMPORT_DATA:
                if (resultCode != Activity.RESULT_OK) return;

                Uri uri = resultData.getData();

                // The source URI is recorded in the rolling log before the file is read.
                RollingLog.loadInstance(this).logMessage("Importing app data from " + uri, false);

                ParcelFileDescriptor pfd;
                try {
                    // Only a missing file is handled here; it shows a toast and stops the import.
                    pfd = getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, getString(R.string.import_file_not_found), Toast.LENGTH_LONG).show();
                    return;
                }

                FileDescriptor fd = pfd.getFileDescriptor();

                // The purchase flag read here, before applyAll, is written back after the import,
                // so the imported file never changes whether this install has premium access. It
                // is the stored flag alone: a trial unlock must not become a purchase.
                try (pfd) {
                    boolean hadPremium = PremiumStatusManager.getInstance(this).isAvailable();
                    // fd stays valid for fromFile because the try-with-resources on pfd closes the
                    // descriptor only when this block ends, including when parsing or applying
                    // throws.
                    SerialConfig config = SerialConfig.fromFile(fd);
                    config.applyAll(this);
                    Toast.makeText(this, getString(R.string.import_success), Toast.LENGTH_LONG).show();

                    // The write-back of hadPremium sits between two reloads, so the premium
                    // manager is reloaded both after applyAll and after the write.
                    PremiumStatusManager.getInstance(this).reload();
                    PremiumStatusManager.getInstance(this).setPremiumStatus(this, hadPremium);
                    PremiumStatusManager.getInstance(this).reload();
                    // Every store the imported file may touch is reloaded before the background
                    // checks run, so those checks work from the imported data.
                    ProfileManager.loadInstance(this).reloadProfiles(this);
                    TimedSilence.loadInstance(this).reload();
                    AdaptiveGeofences.getInstance(this).reload();
                    ActiveProfileManager.initInstance(this).reload();
                    PremiumStatusManager.getInstance(this).reload();
                    RatePromptManager.loadInstance(this).reload();

                    ProfileChecker.runChecksInBackground(this);

                    // recreate rebuilds this activity through onDestroy and onCreate, so the
                    // drawer and the pages are built again from the imported data.
                    this.recreate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_EXPORT_LOG:
                // Writes the rolling log to the chosen document. Success and failure each get
                // their own toast.
                if (resultCode != Activity.RESULT_OK) return;
                try {
                    Uri dataUri = resultData.getData();

                    RollingLog log = RollingLog.loadInstance(this);

                    OutputStream str = getContentResolver().openOutputStream(dataUri);
                    log.writeLogTo(str, this);
                    Toast.makeText(this, getString(R.string.log_export_success), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("AutoDoNotDisturb", e.getMessage(), e);
                    Toast.makeText(this, getString(R.string.log_export_failed), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, resultData);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes Back first; only a closed drawer lets Back pop the page stack or
        // leave the activity.
        DrawerLayout layout = findViewById(R.id.drawerLayout);
        if (layout.isDrawerOpen(Gravity.START))
            layout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each setup step is bracketed by Timing start and log calls under its own label. All of
        // them nest inside the startup label, which is logged after the loader thread starts.
        Timing.startTiming(Timing.startupLabel);
        super.onCreate(savedInstanceState);

        // Notification channels are created before anything in the app can post a notification.
        DndNotifications.createNotificationChannels(this);

        Timing.startTiming("PAYMENTSINIT");
        // The receiver reacts only to premiumChangedAction, refreshing the banner, the drawer and
        // home after a premium change.
        profileCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.refreshAfterProfileCheck();
            }
        };
        this.registerReceiver(profileCheckReceiver, new IntentFilter(PremiumStatusManager.premiumChangedAction));
        PremiumStatusManager.getInstance(getApplicationContext()).initBilling(getApplicationContext(), false);
        Timing.logTiming("PAYMENTSINIT");

        Timing.startTiming("CONTENTINIT");
        setContentView(R.layout.activity_main);
        Timing.logTiming("CONTENTINIT");

        Timing.startTiming("TOOLBARINIT");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Timing.logTiming("TOOLBARINIT");

        Timing.startTiming("DRAWERINIT");
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // While the back arrow is shown, any drawer movement that starts settling is
                // undone and turned into one step back, so the drawer never opens on a page that
                // shows the arrow.
                if (newState == DrawerLayout.STATE_SETTLING && !drawerIndicatorEnabled) {
                    drawerLayout.closeDrawers();//Reclose drawer
                    MainActivity.this.getSupportFragmentManager().popBackStack();//Go back to last page
                }
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState matches the toggle's icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        Timing.logTiming("DRAWERINIT");

        Timing.startTiming("PLAYSERVICESCHECK");
        //Check Play Services availability
        PlayServicesErrorDialog.showPlayServicesError(this, getApplicationContext());
        Timing.logTiming("PLAYSERVICESCHECK");

        Timing.startTiming("RESTORESTATE");
        // restoreState runs before the banner and loader steps, so isDisplayingHome and
        // lastAdvertTime are already set. Home is then shown for a fresh start or for a saved home
        // page.
        restoreState(savedInstanceState);
        if (isDisplayingHome) {
            showHomeFragment();
        }
        Timing.logTiming("RESTORESTATE");

        Timing.startTiming("BANNERADINIT");
        bannerAdView = findViewById(R.id.bannerView);
        // The banner view is optional in the layout. Without it, ad setup is skipped, and
        // updateBannerAd checks for it the same way.
        if (bannerAdView != null) {
            if (isPremiumUser(getApplicationContext())) {
                bannerAdView.setVisibility(View.GONE);
            } else {
                bannerAdView.setVisibility(View.VISIBLE);
                updateBannerAd();
            }
        }
        Timing.logTiming("BANNERADINIT");

        Timing.startTiming("PROFILECHECKSCHEDULE");
        ProfileChecker.scheduleCheckAfter(this, 50);//Run soon after
        Timing.logTiming("PROFILECHECKSCHEDULE");

        Timing.startTiming("ASYNCLOADERINIT");
        // Final so that the UI runnable posted from the loader thread can use it.
        final NavigationView navigationView = findViewById(R.id.navigationView);
        // Work done off the UI thread; the drawer menu is refreshed on the UI thread, which owns its
        // views. initAds is guarded by adLock against a concurrent call from the UI thread.
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Timing.startTiming("DNDINIT");
                // AppReset.reset finishes on the loader thread before the menu refresh and the
                // permission check are posted to the UI thread.
                AppReset.reset(MainActivity.this);
                Timing.logTiming("DNDINIT");

                //Refresh nav menu
                Timing.startTiming("NAVMENUINIT");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The drawer listener is attached only here, so tapping a drawer item does
                        // nothing until this runnable has run.
                        navigationView.setNavigationItemSelectedListener(MainActivity.this);
                        try {
                            // A ConfigException, thrown while ProfileManager is not loaded, leaves
                            // the profile items out until the next refresh.
                            refreshNavigationMenu();
                        } catch (ConfigException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Timing.logTiming("NAVMENUINIT");

                //Check permissions on UI thread
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPermissions();
                    }
                });

                //Init ad components
                initAds();
                try {
                    // A throwaway MapView is taken through create, pause and destroy in that order
                    // on the loader thread. Any exception is swallowed.
                    MapView m = new MapView(MainActivity.this.getApplicationContext());
                    m.onCreate(null);
                    m.onPause();
                    m.onDestroy();
                } catch (Exception e) {
                    //Warming up the map is optional
                }
            }
        });
        loaderThread.start();
        Timing.logTiming("ASYNCLOADERINIT");

        // Registered here and unregistered in onDestroy; onSharedPreferenceChanged acts only on
        // the language key.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        Timing.logTiming(Timing.startupLabel);

        //Check extras for page load instructions
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // shouldOpenTimedProfilePage wins when both extras are set. The pause page is then
            // placed on top of the home page already shown above, with home kept on the back
            // stack.
            if (extras.getBoolean("shouldOpenTimedProfilePage")) {
               openTimedProfileSettingsFromHome(null);
            } else if (extras.getBoolean("shouldHomePage")) {
                showHomeFragment();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with onCreate: releases the shared PremiumStatusManager and removes the receiver
        // and the preference listener registered there.
        isResumed = false;
        PremiumStatusManager.getInstance(getApplicationContext()).release();

        if (profileCheckReceiver != null) {
            unregisterReceiver(profileCheckReceiver);
            profileCheckReceiver = null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // android.R.id.home is the toolbar's up button. It goes through onBackPressed, so an open
        // drawer closes before any page is popped.
        if (id == R.id.action_settings) {
            this.openSettingsFragment();
            return true;
        } else if (id == R.id.restartTasks) {
            this.restartBackgroundServices();
            return true;
        } else if (id == android.R.id.home) {//Called when backkarow is pressed
            onBackPressed();
            return true;
        } else if (id == R.id.exportSettings) {
            exportData();
            return true;
        } else if (id == R.id.importSettings) {
            importData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Cleared before super, so a premium broadcast that arrives while paused defers the home
        // reload.
        isResumed = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same title rule as refreshNavigationMenu: the premium item reads premium when
        // isAvailable is true and get premium otherwise. Runs each time the options menu is about
        // to show.
        MenuItem premiumItem = menu.findItem(R.id.premium);
        if (premiumItem != null) {
            String title;
            if (PremiumStatusManager.getInstance(getApplicationContext()).isAvailable()) {
                title = getString(R.string.premium);
            } else {
                title = getString(R.string.get_premium);
            }

            premiumItem.setTitle(title);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. An empty array, as after an interrupted request,
        // changes nothing. The dialog is built up front but shown only in the location case.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_denied));
        builder.setIcon(R.drawable.ic_dialog_warning);

        switch (requestCode) {
            case LocationPermissions.REQUEST_LOCATION:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        //Permission denied!
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Shown only when fine or coarse location is still missing after the
                            // denial. Every profile that has a location condition then loses it
                            // and is saved one by one.
                            builder.setMessage(getString(R.string.location_permission_denied));
                            builder.show();

                            //Turn off location dependent elements of profiles
                            ProfileManager manager = ProfileManager.loadInstance(getApplicationContext());
                            for (Profile profile : manager.getProfiles()) {
                                if (profile.hasLocationCondition()) {
                                    profile.removeLocationConditions(getApplicationContext());
                                    manager.saveProfile(profile, getApplicationContext());
                                }
                            }
                        }
                    }
                }
                break;
            case LocationPermissions.REQUEST_CALENDAR:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        //Permission denied!
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            // A calendar denial strips calendar conditions from every profile and
                            // saves each, with no dialog shown.
                            ProfileManager manager = ProfileManager.loadInstance(getApplicationContext());
                            for (Profile profile : manager.getProfiles()) {
                                profile.removeCalendarConditions(getApplicationContext());
                                manager.saveProfile(profile, getApplicationContext());
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart with the same bundle that onCreate received, so restoreState is
        // applied a second time.
        isResumed = true;
        restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        isResumed = true;
        try {
            // An exception from the superclass resume is printed and does not stop the steps
            // below.
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Performs the home reload that refreshAfterProfileCheck deferred while the activity was
        // not resumed. The flag is cleared first, so each deferred reload runs once.
        if (pendingHomeReload) {
            pendingHomeReload = false;
            showHomeFragment();
        }

        //Re-check permissions
        LocationPermissions.checkPermissions(this, getApplicationContext());
        //Check play services is installed if not already installed
        PlayServicesErrorDialog.showPlayServicesError(this, getApplicationContext());

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The listener's onPurchasesSuccess() restores purchases
                // and onPurchasesError() does nothing.
                PremiumStatusManager.getInstance(MainActivity.this.getApplicationContext()).getBillingProcessor(MainActivity.this.getApplicationContext()).loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        PremiumStatusManager.getInstance(MainActivity.this.getApplicationContext()).restorePurchases(MainActivity.this.getApplicationContext());
                    }

                    @Override
                    public void onPurchasesError() {
                        //Do nothing
                    }
                });
            }
        });
        t.start();

        ProfileChecker.scheduleInexactCheck(getApplicationContext(), 2000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After this point fragment commits would throw, so isResumed is cleared to make
        // refreshAfterProfileCheck defer its reload.
        isResumed = false;
        outState.putBoolean(KEY_IS_DISPLAYING_HOME, isDisplayingHome);
        outState.putLong(KEY_LAST_ADVERT_TIME, lastAdvertTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The key can be null when the preferences are cleared; that case is ignored.
        if (key == null) return;

        if (key.equals(LanguageSettings.languageKey)) {
            // recreate rebuilds the activity, so its views are built again after the language
            // changes.
            recreate();
        }
    }

    public void openTimedProfileSettingsFromHome(View view) {
        PauseFragment fragment = new PauseFragment();
        fragment.setNavigatedFromProfile(true);
        String title = getString(R.string.pause_dnd);
        showFragment(R.id.pauseDND, title, fragment, true, true);
    }

    /**
     * Uses the gap since lastAdvertTime. More than 40000 ms always shows an ad, less than 10000 ms
     * never does, and anything in between is a coin flip. At 50000 ms an ad shows, at 5000 ms none
     * does, and 25000 ms goes to nextBoolean. Exactly 10000 ms or exactly 40000 ms also reaches
     * the coin flip.
     */
    public void maybeShowInterstitialAd() {
        long thisTime = System.currentTimeMillis();
        long timeSinceLast = thisTime - lastAdvertTime;
        final long HUGE_WAIT_TIME = 40 * 1000;//40 secs, ad will be shown
        final long MIN_WAIT_THRESHOLD = 10 * 1000;//10 secs must be waited from last ad before popping another

        if (timeSinceLast > HUGE_WAIT_TIME) {
            showInterstitialAd();
            return;
        }

        if (timeSinceLast < MIN_WAIT_THRESHOLD) {
            return;
        }

        boolean shouldShow = random.nextBoolean();
        if (shouldShow) {
            showInterstitialAd();
        }
    }

    /**
     * Tells a user whose trial is already running that it has started; OK only dismisses.
     */
    public void showTrialInfoDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.premium_trial_title));
        dialog.setIcon(R.drawable.ic_dialog_premium);
        dialog.setMessage(getString(R.string.trial_already_started));
        dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing,do nothing
            }
        });
        dialog.show();
    }

    /**
     * Replaces the drawer icon with a back arrow and turns off the drawer flag, so the listener in
     * onCreate converts drawer openings into back steps. showDrawerToggle undoes this.
     */
    public void showBackArrow() {
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        drawerIndicatorEnabled = false;
    }

    public void openPremiumPage() {
        String title;
        Fragment fragment;
        // Users who have not bought premium, a running trial included, get the trial info page with
        // its days left. The others get the tips page.
        if (!PremiumStatusManager.getInstance(getApplicationContext()).isAvailable()) {
            title = getString(R.string.get_premium);
            fragment = new TrialInfoFragment();
        } else {
            title = getString(R.string.premium);
            fragment = new RandomTipFragment();
        }

        // The premium page goes on the back stack without an ad, whichever of the two fragments
        // was picked.
        showFragment(R.id.premium, title, fragment, true, false);
    }

    public void showGetPremiumPage(View view) {
        openPremiumPage();
    }

    public void tryPremium(View view) {
        Log.i("AutoDoNotDisturb", "PREMIUM TRIAL!");

        //Check status
        if (ProfileStore.getInstance(this).hasStartedTrial(this)) {
            // A trial that has already started gets the info dialog. Otherwise the user must
            // confirm before startTrial runs.
            showTrialInfoDialog();
        } else {
            showStartTrialDialog();
        }
    }

    public void showDrawerToggle() {
        drawerIndicatorEnabled = true;
        // syncState lets the toggle redraw its icon for the drawer's state, replacing the arrow
        // set by showBackArrow. It is skipped before onCreate has built the toggle.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    /**
     * Sets the layout shown as the nav drawer's header; refreshHeader puts it on screen
     */
    public void setHeaderLayout(int layoutId) {
        headerLayout = layoutId;
    }

    /**
     * Replaces the nav drawer's header with the layout given to setHeaderLayout
     */
    public void refreshHeader() {
        NavigationView navigationView = findViewById(R.id.navigationView);
        if (navigationView == null || headerLayout == 0) return;
        // Every existing header is removed first, taking index 0 each time as the list shrinks, so
        // exactly one header exists after the inflate.
        while (navigationView.getHeaderCount() > 0) {
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
        }
        navigationView.inflateHeaderView(headerLayout);
    }

    public void showPremiumRequiredDialog(String ... reasons) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.premium_required_title));
        dialog.setIcon(R.drawable.ic_dialog_premium);
        // With no reasons, the default message naming the monthly price is used. Otherwise the
        // reasons are joined by newlines, so ("a", "b") shows a on one line and b on the next.
        if (reasons.length < 1) {
            dialog.setMessage(getString(R.string.premium_required, getMonthlyPrice()));
        } else {
            StringBuilder builder = new StringBuilder();
            for (String s : reasons) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(s);
            }
            dialog.setMessage(builder.toString());
        }
        // The positive button opens the premium page; the negative one only dismisses the dialog.
        dialog.setPositiveButton(R.string.view_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.openPremiumPage();
            }
        });
        dialog.setNegativeButton(R.string.premium_required_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    public void showTrialPromptDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.trial_prompt_title));
        dialog.setIcon(R.drawable.ic_dialog_premium);
        // Shown from showHomeFragment under its two-minute limit. The message names the monthly
        // price, and View leads to the premium page.
        dialog.setMessage(getString(R.string.trial_prompt_message, getMonthlyPrice()));
        dialog.setPositiveButton(R.string.trial_prompt_view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.openPremiumPage();
            }
        });
        dialog.setNegativeButton(R.string.trial_prompt_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    public void showStartTrialDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.premium_trial_title));
        dialog.setIcon(R.drawable.ic_dialog_premium);
        // Confirming calls startTrial, which requests the trial and reports the outcome in a
        // second dialog; cancel only dismisses.
        dialog.setMessage(getString(R.string.start_trial_message, getMonthlyPrice()));
        dialog.setPositiveButton(R.string.start_trial, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startTrial();
            }
        });
        dialog.setNegativeButton(R.string.start_trial_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Synchronized on the activity, so overlapping calls rebuild the menu and menuProfileMap one
     * at a time.
     */
    public synchronized void refreshNavigationMenu() throws ConfigException {
        ProfileManager manager = ProfileManager.getInstance(getApplicationContext());
        // Throws before touching the menu while profiles are not loaded; every caller here catches
        // the exception.
        if (!manager.isLoaded()) throw new ConfigException("ProfileManager is not yet loaded!");

        manager.updateActiveProfiles(this);

        NavigationView navigationView = findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();

        //Set premium text by state
        MenuItem premiumItem = menu.findItem(R.id.premium);
        if (premiumItem != null) {
            String title;
            // The drawer's premium item gets the same title rule as onPrepareOptionsMenu, and a
            // failure to set the title is only printed.
            if (PremiumStatusManager.getInstance(getApplicationContext()).isAvailable()) {
                title = getString(R.string.premium);
            } else {
                title = getString(R.string.get_premium);
            }

            try {
                premiumItem.setTitle(title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Clear existing items
        for (Map.Entry<Integer, Profile> entry : menuProfileMap.entrySet()) {
            // Only items that an earlier call added are removed, by their stored ids, so the fixed
            // menu items stay. The map is then emptied for the rebuild.
            menu.removeItem(entry.getKey());
        }
        menuProfileMap.clear();

        List<Profile> profileList = manager.getProfiles();
        // Sorted case-insensitively by name, so Alpha, beta and Gym come out in that order. A null
        // name compares equal to any other name.
        Collections.sort(profileList, new Comparator<Profile>() {
            @Override
            public int compare(Profile lhs, Profile rhs) {
                if (lhs.getName() == null || rhs.getName() == null) return 0;
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        //Itterate over and add entries in numberical order
        int id = 1;
        // Ids start at 1 and rise by one in sorted order, so the first profile gets id 1. Each id
        // is recorded in menuProfileMap for onNavigationItemSelected.
        for (Profile profile : profileList) {
            String name = profile.getName();
            SpannableString styledName = new SpannableString(name);

            // A profile that is not runnable still gets its item, but the whole name is drawn in
            // the inactive color.
            if (!profile.isRunnable()) {
                styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.inactive_profile)), 0, name.length(), 0);
            }

            // Added to group 0 with no explicit order, so the profile items keep the sorted
            // insertion order among themselves.
            MenuItem item = menu.add(0, id, Menu.NONE, styledName);
            item.setIcon(R.drawable.ic_profile);
            item.setCheckable(true);
            menuProfileMap.put(item.getItemId(), profile);
            id++;
        }
    }

    public void showInterstitialAd() {

    }


}
