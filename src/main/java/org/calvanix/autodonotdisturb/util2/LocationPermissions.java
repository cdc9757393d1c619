package org.calvanix.autodonotdisturb.util2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.ui.PrivacyPolicyActivity;
import org.calvanix.autodonotdisturb.ui.SensitivePermsRequestActivity;

/**
 * Utility methods related to location permissions
 */
public class LocationPermissions {
    /**
     * These codes come back in the activity's permission result callback and tell the results
     * apart. REQUEST_BLUETOOTH is used for both BLUETOOTH_SCAN and BLUETOOTH, and
     * REQUEST_NOTIFICATIONS for both the notification and DND access requests.
     */
    public static final int REQUEST_BLUETOOTH_ADMIN = 60;
    public static final int REQUEST_BLUETOOTH_CONNECT = 61;
    public static final int REQUEST_BLUETOOTH = 65;
    public static final int REQUEST_SPARE_66 = 66;
    public static final int REQUEST_NOTIFICATIONS = 67;
    public static final int REQUEST_BOOT_COMPLETED = 68;
    public static final int REQUEST_LOCATION = 69;
    public static final int REQUEST_CALENDAR = 70;
    public static final int REQUEST_SPARE_71 = 71;
    public static final int REQUEST_SPARE_72 = 72;
    public static final int REQUEST_FOREGROUND_SERVICE = 73;

    /**
     * Time of the last checkAndRequestPermissions run that got past the throttle, shared by every
     * caller. A call at 0 ms runs, one at 2500 ms is skipped, and one at 3100 ms runs again.
     * Skipped calls do not move this time, and their arguments are dropped.
     */
    private static long lastCheckTime = 0;


    /**
     * Below Android 10, fine location alone is enough; from Android 10 (Q), background location
     * must also be granted.
     */
    public static boolean hasAllLocationPermissions(Context context) {
        boolean fineLocation = hasFineLocationPermission(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && fineLocation;
        } else {
            return fineLocation;
        }
    }

    /**
     * Checks to see whether we have the required location permissions
     *
     * @param context context to check on
     * @return true if we have all permissions required to perform location-based operations
     */
    public static boolean hasLocationPermissions(Context context) {
        // Gives the same answer as hasAllLocationPermissions: fine location, plus background
        // location on Android 10 and up.
        boolean fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) && fineLocation;
        } else {
            return fineLocation;
        }
    }

    /**
     * Checks to see whether we have the fine location permission
     *
     * @param context context to check on
     * @return true if the fine location permission is granted
     */
    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports whether the device's location setting is on, whether or not this app holds any
     * location permission.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // A missing setting is treated as location being off.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat there is no location mode, so any allowed provider counts as enabled;
            // null or empty means off.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Request all permissions required to retrieve a location
     *
     * @param parent   parent activity
     * @param ctx      context
     */
    public static void requestLocationPermissions(final Activity parent, Context ctx) {
        // Fine and coarse are asked for together when either one is missing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Request for location permissions
            ActivityCompat.requestPermissions(parent, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }

        // Background location gets its own request, separate from the foreground pair above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //Request for background location if needed
                ActivityCompat.requestPermissions(parent, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_LOCATION);
            }
        }

        // Checked even when permissions were just requested, so this dialog can appear while the
        // system permission prompt is still open.
        if (!isLocationEnabled(ctx)) {
            //The user doesn't have location enabled!
            //Let's ask them if they wanna enable it
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(R.string.location_off_title);
            builder.setMessage(R.string.location_off_message);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // startActivity throws if nothing handles the location settings action; the
                    // error is only logged and the dialog closes.
                    try {
                        parent.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(android.R.string.no, null);

            builder.create().show();
        }
    }

    /**
     * Checks the permissions of this app and requests missing ones; location permissions are only requested if a profile needs them
     *
     * @param activity activity
     * @param ctx      context
     */
    public static void checkPermissions(final Activity activity, final Context ctx) {
        // Starts as false, but the profile scan in checkAndRequestPermissions can still turn
        // location requests on.
        boolean requestLocationPermissions = false;
        checkAndRequestPermissions(activity, ctx, requestLocationPermissions);
    }

    /**
     * Checks the permissions of this app and requests them if required and not existing
     *
     * @param activity                activity
     * @param ctx                     context
     * @param requestLocationPermissions request permissions for location too?
     */
    public static void checkAndRequestPermissions(final Activity activity, final Context ctx, boolean requestLocationPermissions) {

        //3 seconds without another call principle
        if (System.currentTimeMillis() - lastCheckTime < 3000) {
            //Return, we aren't going to bother doing this more than once every 3 seconds
            return;
        } else {
            //Not return! Update the time instead
            lastCheckTime = System.currentTimeMillis();
        }

        PrivacyConsentManager privacyConsentManager = PrivacyConsentManager.getInstanceAndLoad(ctx);

        // Without current consent nothing is requested. The throttle time is already set, so
        // returning here also blocks another run for 3 seconds.
        if(!privacyConsentManager.isConsentCurrent()) {
            //Send to privacy policy activity which shows consent as well
            activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
            return;
        }

        //Request the notification permission on Android 13+ if notifications are enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Preferences.areNotificationsEnabled(ctx) && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Only asked for while the user keeps notifications switched on in the app settings.
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }

        // FOREGROUND_SERVICE is checked on Android 9 (P) and up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.FOREGROUND_SERVICE}, REQUEST_FOREGROUND_SERVICE);
            }
        }

        //Request DND access
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // DND access is also handled through AudioStateManager's own dialog below.
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_NOTIFICATION_POLICY}, REQUEST_NOTIFICATIONS);
            }
        }

        //Check if there is a way to show DND access
        if(AudioStateManager.isDndSupported()) {
            //If we can get DND access, check if we have DND access
            if(!AudioStateManager.getInstance(ctx).isDndAccessGranted()) {
                //We do not have DND access! Ask for it!
                AudioStateManager.getInstance(ctx).showDndAccessDialog(activity, ctx);
            }
        }

        //Here we collect booleans about what perms we're going to ask about
        boolean needBluetoothPerms = false;
        // These flags are only ever raised, so a single profile needing a permission is enough.
        // With no profiles, only the unconditional requests run.
        boolean needCalendarPerms = false;

        //Collect every profile
        List<Profile> profiles = ProfileManager.loadInstance(ctx).getProfiles();
        //Loop through each
        for(Profile p : profiles) {
            //Check if the profile has location-based activation or deactivation
            if(p.hasLocationCondition()) {
                //Set this to true, we need location perms
                requestLocationPermissions = true; //Location permissions
            }

            //Check if the profile has WiFi-based activation or deactivation (only checked on Android O +)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && p.hasWifiCondition()) {
                // WiFi conditions need location permissions only on Android 8 (O) and up.
                requestLocationPermissions = true; //Location permissions
            }

            //Check if this profile uses the Calendar condition
            if(p.hasCalendarCondition()) {
                //Set this to true, we need read calendar perms
                needCalendarPerms = true;
            }


            // Bluetooth conditions need both the Bluetooth permissions and location permissions.
            if (p.hasBluetoothCondition()) {
                needBluetoothPerms = true;
                requestLocationPermissions = true;
            }
        }


        //Check if we need boot-completed permission (This is for the checker on boot)
        if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            Log.i("AutoDoNotDisturb", "Didn't have boot receive perms! Requesting!");
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED}, REQUEST_BOOT_COMPLETED);
        }

        // Also true when the caller passed true, even if no profile needs location.
        if(requestLocationPermissions) { //Are we requesting location perms?
            // Missing location permissions are handed to SensitivePermsRequestActivity rather than
            // requested directly here.
            if(!hasLocationPermissions(ctx)) {
                //Ask for background location if needed
                Intent i = new Intent(activity, SensitivePermsRequestActivity.class);
                activity.startActivity(i);
            }

            //The user doesn't have location enabled
            //Let's ask them if they wanna enable it
            if (!isLocationEnabled(ctx)) {
                // Shown whenever location is off, whether or not the permissions above are
                // granted.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.location_off_title);
                builder.setMessage(R.string.location_off_message);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNegativeButton(android.R.string.no, null);

                builder.create().show();
            }
        }

        //If we need calendar perms and don't have them, then request them
        if(needCalendarPerms) { //Are we requesting calendar perms?
            //Check if we have the calendar perms
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                //Request read calendar!
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CALENDAR}, REQUEST_CALENDAR);
            }
        }

        if(needBluetoothPerms) {
            // BLUETOOTH_SCAN, BLUETOOTH_CONNECT and BLUETOOTH_ADMIN are checked only on Android 12
            // (S) and up. Each missing one gets its own request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //If they are on S or above also check for some newer perms
                if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLUETOOTH);
                }
                if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
                }
                if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_BLUETOOTH_ADMIN);
                }
            }
            // BLUETOOTH is checked on every version.
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH}, REQUEST_BLUETOOTH);
            }
        }

    }
}
