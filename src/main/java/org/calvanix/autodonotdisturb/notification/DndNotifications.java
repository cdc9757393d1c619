/*
 * Builds and posts the app's notifications: one status notification under NOTIFICATION_ID, and
 * event notifications under ids the caller chooses. The build methods all end in
 * buildNotification. It picks the channel, icons, action buttons, defaults, priority and category
 * from the notify flag and from Preferences. The static lastStatusText holds the text of the
 * latest status build or status toast, and updateStatusNotification reads it to skip needless
 * resets. In toast mode, status changes show as toasts, and on API 26+ the notification is still
 * posted. On API 26+, createNotificationChannels must have run, because the system does not show
 * notifications posted to a channel id it does not know.
 */
package org.calvanix.autodonotdisturb.notification;

import static android.os.Build.VERSION.SDK_INT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.util2.Preferences;

public class DndNotifications {
    public static final int NOTIFICATION_ID = 1;
    public static final int NOTIFY_CHANNEL_IMPORTANCE = 2;
    public static final int MAIN_CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    public static final String NOTIFY_CHANNEL_ID = "auto_do_not_disturb_notify_channel";
    public static final String MAIN_CHANNEL_ID = "auto_do_not_disturb_channel";
    public static final String SILENT_CHANNEL_ID = "silent_auto_do_not_disturb_channel";
    /**
     * Text of the latest status notification or status toast. It is shared by buildNotification,
     * updateStatusNotification and showFormattedStatus. Being static, it starts empty again
     * whenever the process restarts.
     */
    private static String lastStatusText = "";
    /**
     * Timed silence wins over any active profile. If it is active, the j6 string goes through the
     * v2 format. Otherwise the active profile's name is formatted the same way, and with neither
     * active the default w2 title is used.
     */
    public static Notification buildStatusNotification( Context context ) {
        ActiveProfileManager manager = ActiveProfileManager.initInstance(context);
        if(TimedSilence.loadInstance(context).isActive()){
            return buildFormattedNotification(context, context.getString(R.string.j6));
        } else {
            Profile activeProfile = manager.getActiveProfile();
            if(activeProfile != null) {
                return buildFormattedNotification(context, activeProfile.getName());
            } else {
                return buildDefaultNotification(context);
            }
        }
    }

    /**
     * updateStatusNotification compares lastStatusText with this same w2 string to tell that the
     * default status is already showing.
     */
    public static Notification buildDefaultNotification(Context context ){
        return buildTitledNotification(context, context.getString(R.string.w2));
    }

    public static Notification buildTitledNotification( Context context, String title ) {
        return buildNotificationWithTitle(context, title,  false);
    }

    /**
     * Builds a Notification object appropriate to current Android API
     *
     * @param notify whether this is an event notification on the notify channel instead of the status notification
     * @return Notification to be displayed
     */
    public static Notification buildNotification(Context context, String title, String bigText, boolean notify) {
        // For example, a status build with notifications enabled but toasts turned on goes to the
        // silent channel, and only event builds use the notify channel.
        String channelId;
        if(notify) channelId = NOTIFY_CHANNEL_ID;
        else if(!Preferences.areNotificationsEnabled(context) || Preferences.isToastInsteadOfNotification(context)){
            channelId = SILENT_CHANNEL_ID;
        } else {
            channelId = MAIN_CHANNEL_ID;
        }



        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // The large icon is set only below API 26.
        if (SDK_INT < Build.VERSION_CODES.O) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.a );
            builder.setLargeIcon(icon);
        }

        // On API 24+, cap_d1 marks "no profile and no timed silence" and cap_c1 marks anything
        // else. API 21–23 always get y1, and below API 21 no small icon is set here.
        if (SDK_INT >= Build.VERSION_CODES.N) {
            ActiveProfileManager manager = ActiveProfileManager.initInstance(context);
            builder.setSmallIcon(
                    (manager.getActiveProfile() == null && !TimedSilence.loadInstance(context).isActive()) ?
                            R.drawable.cap_d1 : R.drawable.cap_c1);
        } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.y1);
        }

        final int NOTIFICATION_MIN_PRIORITY = NotificationCompat.PRIORITY_MIN;

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // FOREGROUND_SERVICE_IMMEDIATE is set after build(): androidx.core 1.6.0 has no
        // setForegroundServiceBehavior.


        builder.setContentText(title);
        if(bigText != null){
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        // Tapping the notification opens MainActivity with no extras, using request code 0.
        Bundle bundle = new Bundle();
        PendingIntent pending = DndNotifications.createPendingIntent(0, context, bundle);


        builder.setContentIntent(pending);

        // Only the status notification gets the two buttons. The request codes 0, 1 and 2 differ
        // because intents that differ only in extras would otherwise resolve to one PendingIntent,
        // and FLAG_UPDATE_CURRENT would overwrite its extras.
        if(!notify) {
            Bundle bundleHome = new Bundle();
            bundleHome.putBoolean("shouldHomePage", true);
            PendingIntent pendingHome = DndNotifications.createPendingIntent(1, context, bundleHome);
            builder.addAction(R.drawable.cap_j1, context.getString(R.string.x2), pendingHome);

            Bundle bundleTimedProfile = new Bundle();
            bundleTimedProfile.putBoolean("shouldOpenTimedProfilePage", true);
            PendingIntent pendingTimedProfile = DndNotifications.createPendingIntent(2, context, bundleTimedProfile);
            builder.addAction(R.drawable.cap_w1, context.getString(R.string.G2), pendingTimedProfile);
        }

        NotificationStyle notificationStyle = Preferences.getNotificationStyle(context);

        // Status updates get no sound, vibration or lights, while event notifications get all
        // system defaults.
        if(!notify){
            builder.setDefaults(0);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        builder.setColor(context.getResources().getColor(R.color.J1));

        // The minimum priority applies only to status builds while notifications are disabled.
        // Everything else gets 0, the default priority. On API 26+, the channel importance decides
        // instead.
        builder.setPriority(!Preferences.areNotificationsEnabled(context) && !notify ?
                NOTIFICATION_MIN_PRIORITY : 0);


        if(!notify) {
            builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }else {
            builder.setCategory(NotificationCompat.CATEGORY_EVENT);
        }

        // Local only, so the notification is not bridged to other devices such as wearables.
        builder.setLocalOnly(true);
        if(SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
            // Colorizing is requested only for the COLORED style, which is read from Preferences
            // above.
            if(notificationStyle.equals(NotificationStyle.COLORED)){
                builder.setColorized(true);
            }
        }

        Notification toReturn = builder.build();
        // Rebuilding through the platform builder asks the system to show a foreground-service
        // notification at once, rather than deferring it.
        if (SDK_INT >= Build.VERSION_CODES.S) {
            toReturn = Notification.Builder.recoverBuilder(context, toReturn)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }
        // Recorded for status builds only, not for event notifications, and read by
        // updateStatusNotification.
        if(!notify) lastStatusText = title;

        return toReturn;
    }

    public static Notification buildNotificationWithTitle(Context context, String title, boolean notify) {
        return buildNotification(context, title, null, notify);
    }

    /**
     * The v2 format string takes the profile name as its argument.
     */
    public static Notification buildFormattedNotification(Context context, String profileName){
        return buildTitledNotification(
                context,
                context.getString(R.string.v2, profileName));
    }

    /**
     * Resets the status to the default. Below API 26 it cancels the notification; on API 26+ it
     * replaces it with the default one. Example: in toast mode with lastStatusText set to the
     * formatted "Work" text, it records w2, toasts it, and on API 25 returns; a second call then
     * stops at the first check.
     */
    public static void updateStatusNotification(final Context context){
        if(lastStatusText.equals(context.getString(R.string.w2))) return;
        if(Preferences.isToastInsteadOfNotification(context)){
            // An empty lastStatusText means nothing has been built or toasted yet, so no reset
            // toast is shown.
            if(!lastStatusText.equals("")){
                lastStatusText = context.getString(R.string.w2);
                // A Toast needs a thread with a Looper, so posting to the main looper lets callers
                // on background threads use this.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DNDService.getServiceOrContext(context), context.getString(R.string.w2), Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
            if(SDK_INT < Build.VERSION_CODES.O) return;
        }
        // Below API 26, lastStatusText is not updated here, so later calls cancel again. On API
        // 26+, buildDefaultNotification records w2 itself.
        if(SDK_INT <  Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Failures from the notification manager are printed and swallowed, so callers carry
            // on.
            try{
                notificationManager.cancel(DndNotifications.NOTIFICATION_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(NOTIFICATION_ID, buildDefaultNotification(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a back stack from MainActivity's declared parents, so Back from the opened screen
     * leads up through them. The bundle is passed both as intent extras and as the options
     * argument.
     */
    private static PendingIntent createPendingIntent(int requestCode, Context context, Bundle bundle) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtras(bundle);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        // FLAG_IMMUTABLE exists from API 23 on, so older versions get FLAG_UPDATE_CURRENT alone.
        if(SDK_INT >= Build.VERSION_CODES.M){
            return stackBuilder.getPendingIntent(
                    requestCode,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, bundle);
        } else {
            return stackBuilder.getPendingIntent(
                requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT, bundle);
        }
    }

    /**
     * Creates three channels: main at low importance, silent at minimum importance, and notify at
     * default importance with badge and vibration. For a channel that already exists, the system
     * keeps most of its user-visible settings, so edits here may not reach installed channels.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = context.getString(R.string.u2);
            String description = context.getString(R.string.t2);
            NotificationChannel channel =
                    new NotificationChannel(MAIN_CHANNEL_ID, name, MAIN_CHANNEL_IMPORTANCE);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.B2);
            description = context.getString(R.string.A2);
            channel =
                    new NotificationChannel(SILENT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(description);

            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.z2);
            description = context.getString(R.string.y2);
            channel =
                    new NotificationChannel(NOTIFY_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Displays a notification with the given title
     */
    public static void showNotification(Context context,  int id, String title) {
        // Event notification on the notify channel. It leaves lastStatusText untouched.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try{
            notificationManager.notify(id, DndNotifications.buildNotificationWithTitle(context, title, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays a notification with the given title and text
     */
    public static void showDetailedNotification(Context context,  int id, String title, String text) {
        // Same as showNotification, with text shown expanded in big-text style.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(id, DndNotifications.buildNotification(context, title, text, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays formatted status notification about a profile getting activated
     */
    public static void showFormattedStatus(final Context context, final String profileName){
        // Below API 26, with notifications disabled, nothing is shown at all, not even a toast.
        if(!(Preferences.areNotificationsEnabled(context)) && SDK_INT <  Build.VERSION_CODES.O){
            return;
        }
        if(Preferences.isToastInsteadOfNotification(context)){
            // Recorded here as well, because below API 26 no notification is built to record it.
            lastStatusText = context.getString(R.string.v2, profileName);
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DNDService.getServiceOrContext(context), context.getString(R.string.v2, profileName), Toast.LENGTH_LONG).show();
                        }
                    }
            );
            if(SDK_INT < Build.VERSION_CODES.O) return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Posting under NOTIFICATION_ID replaces the current status notification.
            notificationManager.notify(DndNotifications.NOTIFICATION_ID, DndNotifications.buildFormattedNotification(context, profileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
