/*
 * Keeps the user's privacy consent decision and a deadline, both persisted through
 * PersistentSettings under the annotated keys. getInstance creates the singleton and loads it in
 * the background, while getInstanceAndLoad loads it on the calling thread. promptConsent posts the
 * consent notification and, the first time, sets the deadline. setPrivacyConsent stores the
 * answer, cancels that notification and saves. isWorkingAllowed combines current consent, the
 * deadline and whether any profiles exist.
 */
package org.calvanix.autodonotdisturb.privacy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

public class PrivacyConsentManager extends PersistentSettings {
    /**
     * Consent times earlier than this do not count as current.
     */
    public static final long PRIVACY_POLICY_EFFECTIVE_TIME = 1610986538599L;
    public static final String PRIVACY_POLICY_URL = "https://app-developer.example/privacy";
    public static final int PRIVACY_NOTIFICATION_ID = 10;
    private static PrivacyConsentManager instance;
    private static final Object LOCK = new Object();

    private PrivacyConsentManager(Context context){
        super(context);
    }

    /**
     * This may return before loading has finished. Callers that need stored values at once should
     * use getInstanceAndLoad.
     */
    public static PrivacyConsentManager getInstance(Context context){
        if(instance != null) return instance;
        synchronized(LOCK) {
            if (instance == null) {
                instance = new PrivacyConsentManager(context);
                // Loading runs off the calling thread. A failure is logged and the fields keep
                // their 0 defaults.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            instance.load();
                        } catch (Exception e) {
                            Log.e("AutoDoNotDisturb", "Error occured loading!", e);
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                task.execute();
            }
        }
        return instance;
    }

    public static PrivacyConsentManager getInstanceAndLoad(Context context){
        if(instance != null) {
            // An instance created by getInstance whose load has not completed is loaded here, on
            // the calling thread.
            if (!instance.isLoaded()) instance.load();
            return instance;
        }
        synchronized(LOCK){
            if(instance == null) {
                instance = new PrivacyConsentManager(context);
                instance.load();
            }
        }
        return instance;
    }

    /**
     * 0 means no decision, -1 means declined, and any other value is the epoch-millisecond time of
     * consent.
     */
    @PersistentSettings.Persisted(key = "PrivacyConsentManager.privacyConsentTime")
    @SerializedName("privacyConsentTime")
    private long consentTime = 0;
    private long getConsentTime(){
        return consentTime;
    }

    /**
     * Epoch-millisecond deadline before which working is allowed without current consent. 0 means
     * no deadline has been set.
     */
    @PersistentSettings.Persisted(key = "PrivacyConsentManager.stopWorkingTimeIfNotConsented")
    @SerializedName("stopWorkingTimeIfNotConsented")
    private long stopWorkingTime = 0;

    public static void openPrivacyPolicy(Context context){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
        // NEW_TASK lets this start from a non-Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public String getPreferencesName(Context context) {
        return context.getString(R.string.s5);
    }

    public void setPrivacyConsent(Context context, boolean consent){
        // Epoch milliseconds do not depend on the time zone; UTC only fixes the calendar used.
        long curTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        if(consent){
            consentTime = curTime;
            // A device clock behind the effective time is lifted up to it and the deadline is
            // cleared, so consenting always makes isConsentCurrent true.
            if(consentTime < PRIVACY_POLICY_EFFECTIVE_TIME) {
                consentTime = PRIVACY_POLICY_EFFECTIVE_TIME;
                stopWorkingTime = 0;
            }
        } else {
            consentTime = -1L;
            // Setting the deadline one millisecond in the past makes isWorkingAllowed fail at once
            // after declining.
            stopWorkingTime = curTime - 1;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            manager.cancel(PRIVACY_NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The notification is cancelled before saving, so it disappears even if saving fails.
        save();
    }

    public boolean hasConsentDecision(){
        return consentTime > 0 || consentTime == -1L;
    }

    public boolean isConsentCurrent() {
        return getConsentTime() >= PRIVACY_POLICY_EFFECTIVE_TIME;
    }

    public boolean isWorkingAllowed(Context context) {
        // Order matters: current consent always allows working, even with no profiles. The later
        // deadline check returns false for a zero deadline, because the current time is always
        // greater than 0.
        if(isConsentCurrent()) return true;
        if(!hasConsentDecision() && ProfileManager.loadInstance(context).getProfiles().size() < 1){ //No decision yet and no profiles created
            return false;
        }
        // Example: prompted at time T without consent, working is allowed until T + 259200000 ms,
        // then refused.
        return (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() < stopWorkingTime);
    }

    public void promptConsent(Context context){
        if(isConsentCurrent()) return;
        boolean isFirstPrompt = !hasConsentDecision();
        // With no decision and no profiles, no prompt is shown, matching isWorkingAllowed refusing
        // that case.
        if(isFirstPrompt && ProfileManager.loadInstance(context).getProfiles().size() < 1){ //No decision yet and no profiles created
            return;
        }
        // The title differs for a first prompt (Y3) and for a repeat after a decline or outdated
        // consent (Z3).
        DndNotifications.showDetailedNotification(context, PRIVACY_NOTIFICATION_ID, context.getString(isFirstPrompt ? R.string.Y3 : R.string.Z3), context.getString(R.string.X3));
        // The deadline is set only once, so repeated prompts never extend it. A decline has
        // already set it, so no new grace period starts after one.
        if(stopWorkingTime == 0L) {
            //3 days
            stopWorkingTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() + 259200000L;
            save();
        }
    }

    /**
     * Left empty; both persisted fields are used as loaded.
     */
    @Override
    public void onLoaded() {
    }
}
