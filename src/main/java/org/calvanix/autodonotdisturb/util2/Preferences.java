package org.calvanix.autodonotdisturb.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.calvanix.autodonotdisturb.notification.NotificationStyle;

/**
 * Simple utility for querying simple preferences such as notification style
 *
 */
public class Preferences {

    /**
     * Loaded from the first context passed in and then reused for every later call.
     */
    private static SharedPreferences prefs;


    /**
     * Gets the background location expiry time in milliseconds
     *
     * @return background location expiry time in milliseconds
     */
    public static long getBackgroundLocationExpiry(Context ctx) {
        //Ensure prefs is loaded in
        loadPreferences(ctx);

        try {
            // Values are stored as strings. A non-numeric value falls back to the same 600000 ms,
            // which is 10 minutes.
            return Long.parseLong(prefs.getString("settings_bglocexpiry", "600000")); //Stored as a string
        } catch(NumberFormatException e) {
            return 10 * 60 * 1000; //10 minutes
        }
    }

    /**
     * Gets the background task interval in milliseconds
     *
     * @return background task interval in milliseconds
     */
    public static long getBackgroundTaskInterval(Context ctx) {
        //Ensure prefs is loaded in
        loadPreferences(ctx);

        try {
            // Same string storage and 600000 ms (10 minute) fallback as the background location
            // expiry.
            return Long.parseLong(prefs.getString("settings_bgtaskintervals", "600000")); //Stored as a string
        } catch(NumberFormatException e) {
            return 10 * 60 * 1000; //10 minutes
        }
    }

    /**
     * Gets the location task interval in milliseconds
     *
     * @return location task interval in milliseconds
     */
    public static long getLocationTaskInterval(Context ctx) {
        //Ensure prefs is loaded in
        loadPreferences(ctx);

        try {
            // Both the default and the fallback are 30000 ms, which is 30 seconds.
            return Long.parseLong(prefs.getString("settings_loctaskintervals", "30000")); //Stored as a string
        } catch(NumberFormatException e) {
            return 30 * 1000; //30 seconds
        }
    }

    public static NotificationStyle getNotificationStyle(Context ctx) {
        //Ensure prefs is loaded in
        loadPreferences(ctx);

        try {
            // A missing key gives PLAIN, while a stored name that matches no NotificationStyle
            // gives COLORED.
            return NotificationStyle.valueOf(prefs.getString("settings_notificationStyle", NotificationStyle.PLAIN.name()));
        } catch(IllegalArgumentException e) {
            return NotificationStyle.COLORED; //Fall back to the colored style for unknown values
        }
    }

    /**
     * Every getter calls this first, so prefs is set before it is read.
     */
    private static void loadPreferences(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
    }

    public static boolean areNotificationsEnabled(Context ctx) {
        //Ensure prefs is loaded
        loadPreferences(ctx);
        try {
            // Notifications count as enabled until the user turns them off.
            return prefs.getBoolean("settings_notificationsEnabled", true);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static boolean isToastInsteadOfNotification(Context context) {
        //Ensure prefs is loaded
        loadPreferences(context);
        try {
            return prefs.getBoolean("settings_toastInsteadOfNotification", false);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
