/*
 * Runs whenever its alarm broadcast arrives or a caller invokes it directly. It decides which
 * profiles should be active and then schedules the next alarm to itself. runProfileChecks does the
 * work under the class lock: it gates on lastRunTime, checks privacy consent, keeps location
 * tracking going and reloads the profiles. It then either applies timed silence or picks profiles
 * through selectProfiles, whose condition results lower the delays held in a CheckState. Its
 * finally blocks refresh geofences and the notification and turn that CheckState into a primary
 * alarm (code 0) and possibly an exact secondary one (code 1). Shared static state is lastRunTime,
 * the lazily loaded preferences and the stored last location.
 */
package org.calvanix.autodonotdisturb.background;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.MatchState;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.TypedKey;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofences;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profile.AudioChannel;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profile.VolumeAction;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.LocationSnapshot;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileAndActivationCondition;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.DataTables;
import org.calvanix.autodonotdisturb.util2.PlayServicesConnector;
import org.calvanix.autodonotdisturb.util2.Preferences;

/**
 * Evaluates the profiles' activation conditions and schedules the next check.
 */
public class ProfileChecker extends BroadcastReceiver {
    /**
     * When this extra is true, runProfileChecks returns early if the previous run was less than
     * 1.2 check intervals ago.
     */
    public static final String ONLY_RUN_IF_OUTDATED = "onlyRunIfOutdated";
    /**
     * Request codes keep PendingIntents apart. The same intent under codes 0 and 1 gives two
     * alarms, so the primary alarm and the secondary timed alarm never replace each other.
     */
    public static final int REQUEST_CODE_DEFAULT = 0;
    public static final int REQUEST_CODE_TIMED = 1;
    public static final int REQUEST_CODE_OTHER = 2;
    /**
     * Elapsed realtime of the last run that got past the outdated gate. 0 means no run yet in this
     * process, and getTimeSinceLastRun then reports -1.
     */
    private static long lastRunTime = 0;
    /**
     * Loaded on first use by whichever static method needs it, then shared by all of them.
     */
    private static SharedPreferences preferences;

    /**
     * Returns a fixed 30000 ms whatever the context.
     */
    public static long getFallbackInterval(Context context) {
        return 30000;
    }

    /**
     * Runs profile checks right now
     *
     * @param context
     */
    public static void runProfileChecksNow(Context context) {
        // Runs on the caller's thread, includes the geofence update and ignores the outdated gate.
        runProfileChecks(context, false, false);
    }

    /**
     * Deletes the last location saved by {@link #saveLastLocation(Context, LocationSnapshot)},
     * reverting state to not having checked the location before
     *
     * @param context Any context to use
     */
    public static void clearLastLocation(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // With both keys gone, loadLastLocation returns null. The next fix from LocationTracker is
        // then stored however close it is.
        editor.remove("lastLocation");
        editor.remove("lastLocationTime");
        editor.apply();
        //Run a check after a short delay
        scheduleWindowedCheck(context, 500, REQUEST_CODE_DEFAULT);
    }

    /**
     * Picks profiles to activate. settleDecidedProfiles settles those whose group state is already
     * decided. Single conditions are then evaluated one at a time, in list order, and only while
     * their profile is still undecided. Results are cached in conditionContext by unique id. The
     * returned list may be empty.
     */
    private static List<Profile> selectProfiles(Context context, final ConditionContext conditionContext, final List<Profile> ableToBeActivated, List<ProfileAndActivationCondition> conditions, CheckState checkState) {
        // toProcess holds the undecided candidates. activated and notActivated collect the decided
        // ones, and settleDecidedProfiles only ever moves profiles out of toProcess.
        final List<Profile> toProcess = new ArrayList<>(ableToBeActivated);
        final List<Profile> notActivated = new ArrayList<>();
        final List<Profile> activated = new ArrayList<>();
        Runnable settleDecidedProfiles = new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy because the loop removes from toProcess as it goes.
                for (Profile profile : new ArrayList<>(toProcess)) {
                    // Profiles that are not runnable or not valid are dropped without evaluating
                    // their group condition.
                    if (!profile.isRunnable() || !profile.isValid()) {
                        toProcess.remove(profile);
                        notActivated.add(profile);
                        continue;
                    }
                    // A state other than MATCHED or NOT_MATCHED leaves the profile in toProcess,
                    // waiting for more single results.
                    MatchState matchState = profile.getGroupActivationCondition().evaluate(conditionContext);
                    if (matchState.equals(MatchState.MATCHED)) {
                        toProcess.remove(profile);
                        //remove all activated profiles which don't have a higher priority
                        for (Profile p : new ArrayList<>(activated)) {
                            // For example, if A is already activated and a newly matched B has the
                            // same priority, A moves to notActivated and only B stays. A stays
                            // only if it is strictly higher than B.
                            if (!p.getPriority().isHigherPriorityThan(profile.getPriority())) {
                                activated.remove(p);
                                notActivated.add(p);
                            }
                        }
                        activated.add(profile);
                    } else if (matchState.equals(MatchState.NOT_MATCHED)) {
                        toProcess.remove(profile);
                        notActivated.add(profile);
                    }
                }
            }
        };
        // Runs once before any single condition, so groups that are already decided by states
        // cached in conditionContext are settled without checking anything. This happens on
        // runProfileChecks' second pass, which reuses the context of the first.
        settleDecidedProfiles.run();
        for (int i = 0; i < conditions.size(); i++) {
            ProfileAndActivationCondition condition = conditions.get(i);
            if (!condition.isResolvable(context) || !(condition.getActivationCondition(context) instanceof SingleActivationCondition)) {
                //Unsupported/Invalid
                continue;
            }
            // Conditions of profiles that are already decided, or that are not candidates, are
            // neither checked nor counted toward the delays.
            if (!toProcess.contains(condition.getProfile(context))) {
                continue;
            }
            SingleActivationCondition singleActivationCondition = ((SingleActivationCondition) condition.getActivationCondition(context));
            // Cached by unique id earlier in this run. null means the condition has not been
            // evaluated yet.
            MatchState state = conditionContext.findState(singleActivationCondition.getUniqueId());
            // A bypassed condition counts as MATCHED even without a cached state, so checkState is
            // never called for it.
            if (singleActivationCondition.isBypassed()) {
                state = MatchState.MATCHED;
            }
            SingleActivationCondition.EvaluationResult result;
            if (state != null) {
                result = new SingleActivationCondition.EvaluationResult(state);
            } else {
                // Only uncached, non-bypassed conditions reach checkState, which receives the
                // shared CheckState.
                result = singleActivationCondition.checkState(context, conditionContext, condition.getProfile(context), checkState);
            }
            // primaryDelay only ever shrinks. For example, an interval of 60000 and a primary
            // delay of 15000 give 15000. exactAlarm stays true once any such result is exact.
            if (result.hasPrimaryDelay()) {
                checkState.primaryDelay = Math.min(checkState.primaryDelay, result.getPrimaryDelay());
                checkState.exactAlarm = checkState.exactAlarm ? true : result.isExactAlarm();
            }
            if (result.hasSecondaryDelay()) {
                // Keeps the shortest secondary delay among the results that give one. It stays
                // Long.MAX_VALUE if there are none.
                checkState.secondaryDelay = Math.min(checkState.secondaryDelay, result.getSecondaryDelay());
            }
            // Stored before settleDecidedProfiles runs, so the group evaluation sees this result.
            conditionContext.setState(singleActivationCondition.getUniqueId(), result.getState());
            // Settles again after every new state, so a profile leaves toProcess as soon as its
            // group can be decided.
            settleDecidedProfiles.run();
            // Once every candidate is decided, the remaining conditions are not evaluated and
            // their delays are ignored, but applyToProfile still runs for each resolvable single
            // condition after this one.
            if (toProcess.isEmpty()) {
                //nothing left to evaluate, apply the remaining conditions to their profiles
                for (int j = i + 1; j < conditions.size(); j++) {
                    ProfileAndActivationCondition remainingCondition = conditions.get(j);
                    if (!remainingCondition.isResolvable(context) || !(remainingCondition.getActivationCondition(context) instanceof SingleActivationCondition)) {
                        //Unsupported/Invalid
                        continue;
                    }
                    ((SingleActivationCondition) remainingCondition.getActivationCondition(context)).applyToProfile(context, remainingCondition.getProfile(context));
                }
                break;
            }
        }
        // May be empty when no candidate's group matched.
        return activated;
    }

    /**
     * Uses the default code, so it replaces any pending default alarm, whether windowed or exact.
     */
    public static void scheduleCheckAfter(Context context, long time) {
        scheduleExactCheck(context, time, REQUEST_CODE_DEFAULT);
    }

    /**
     * Schedules an exact check
     */
    public static void scheduleExactCheck(Context context, long time, int requestCode) {
        // A new AlarmScheduler is created on each call, so no scheduler state is kept between
        // calls.
        new AlarmScheduler(context).setExactAlarm(time, getPendingIntent(context, requestCode));
    }

    public static void scheduleExactCheckWithIntent(Context context, long time, Intent broadcast) {
        // Shares code 0 with the default alarm. If the intent is filter-equal to the default one
        // (same component, no action or data), it replaces that alarm, and FLAG_UPDATE_CURRENT
        // gives it this intent's extras.
        new AlarmScheduler(context).setExactAlarm(time, getPendingIntentFor(context, broadcast));
    }

    /**
     * Just schedules a check the prescribed amount of time from now
     */
    public static void scheduleDefaultCheck(Context context) {
        // The interval serves both as the delay and as the window length. For example, 60000 lets
        // the alarm fire anywhere between 60 s and 120 s from now.
        scheduleWindowedCheck(context, getCheckInterval(context), REQUEST_CODE_DEFAULT);
    }

    /**
     * Schedules an inexact check for around the prescribed time
     */
    public static void scheduleInexactCheck(Context context, long time) {
        scheduleWindowedCheck(context, time, REQUEST_CODE_DEFAULT);
    }

    public static void scheduleWindowedCheck(Context context, long runFrom, int requestCode) {
        // Non-wakeup, so on a sleeping device the check waits until the device next wakes.
        new AlarmScheduler(context).setWindowedAlarm(runFrom, getPendingIntent(context, requestCode), getDefaultWindow(context), false);
    }

    public static void scheduleWindowedCheckWithIntent(Context context, long runFrom, Intent broadcast) {
        new AlarmScheduler(context).setWindowedAlarm(runFrom, getPendingIntentFor(context, broadcast), getDefaultWindow(context), false);
    }

    /*
    Threading functions
     */
    public static void runChecksInBackground(Context context) {
        runChecksInThread(context, false);
    }

    public static void runChecksInThread(final Context context, final boolean skipGeofenceTask) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The intent only carries skipGeofenceTask to onReceive. ONLY_RUN_IF_OUTDATED is
                // absent and reads as false, so the check always runs. onReceive is called
                // directly on a new instance, not sent as a broadcast.
                Intent intent = new Intent(context, ProfileChecker.class);
                intent.putExtra("skipGeofenceTask", skipGeofenceTask);
                new ProfileChecker().onReceive(context, intent);
            }
        }).start();
    }

    /*
    Location checking stuff
     */

    /**
     * Loads the last stored location. Returns null if there is none,
     * or if its stored time is ahead of the current elapsed realtime
     */
    public static LocationSnapshot loadLastLocation(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        }
        // An empty default stands for no stored location, and then parsing is skipped entirely.
        String encoded = preferences.getString("lastLocation", "");
        LocationSnapshot location = null;
        long elapsed = 0;
        if (encoded != null && encoded.length() > 0) {
            try {
                // If parsing fails, the stored string is blanked so later loads skip it, and
                // location stays null.
                location = DataTables.createGson().fromJson(encoded, LocationSnapshot.class);
            } catch (Exception e) {
                Log.e("AutoDoNotDisturb", "Invalid stored last location!", e);
                preferences.edit().putString("lastLocation", "").apply();
            }
            try {
                // getLong throws if the key holds another type. The value is then reset to 0.
                elapsed = preferences.getLong("lastLocationTime", 0);
            } catch (Exception e) {
                preferences.edit().putLong("lastLocationTime", 0).apply();
                e.printStackTrace();
            }
            // The separately stored time overrides the snapshot's own time only when it is
            // nonzero.
            if (location != null && elapsed != 0) {
                location.setElapsedMillis(elapsed);
            }
        }
        // Elapsed realtime restarts at boot, so a larger stored time comes from before a reboot.
        // For example, stored 9,000,000 against 120,000 now. Clearing it also schedules a check
        // half a second later. When nothing is stored, elapsed stays 0 and this branch cannot
        // fire.
        if (elapsed > SystemClock.elapsedRealtime()) {
            //if the elapsed is more than the current tracker than this is an invalid previous run
            clearLastLocation(context);
            return null;
        }
        return location;
    }

    public static void runProfileChecks(final Context context, final boolean skipGeofenceTask, final boolean onlyRunIfOutdated) {
        // The class lock makes all runs one at a time, including those started on threads by
        // runChecksInThread, and protects lastRunTime.
        synchronized (ProfileChecker.class) {
            // With a 60000 ms interval, a gated run is skipped if the last run was under 72000 ms
            // ago. Before any run, lastRunTime is 0, so the uptime is compared instead.
            if (onlyRunIfOutdated && (SystemClock.elapsedRealtime() - lastRunTime) < getCheckInterval(context) * 1.2) {
                //we already ran and our waiting time hasn't expired yet
                return;
            }
            Log.d("AutoDoNotDisturb", "Running profile checks");
            // The application context is used, or the service instance if DNDService provides one.
            Context app = DNDService.getServiceOrContext(context.getApplicationContext());
            // Set before the consent check, so a run that stops there still counts toward the
            // outdated gate.
            lastRunTime = SystemClock.elapsedRealtime();
            if (preferences == null) {
                preferences = app.getSharedPreferences(app.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
            }
            DNDService.startService(app);
            DNDService.requestProfileCheck();
            PrivacyConsentManager.getInstance(app).reload();
            PrivacyConsentManager.getInstance(app).promptConsent(app);
            // Without consent the method returns before the try block, so this run schedules no
            // next alarm.
            if (!PrivacyConsentManager.getInstance(app).isWorkingAllowed(app)) {
                return;
            }
            // isTracking also clears the tracker's flag when its client is gone, and
            // startTrackingIfNeeded then asks for updates again.
            if (!LocationTracker.getInstance(app).isTracking()) {
                //start location tracking if it isn't running
                LocationTracker.getInstance(app).startTrackingIfNeeded(app);
            }
            // The primary delay starts at the check interval and the secondary delay at
            // Long.MAX_VALUE, meaning none. Conditions and timed silence can only lower them.
            CheckState checkState = new CheckState(app);
            ProfileManager profileManager = ProfileManager.getInstance(app);
            try {
                // If reloading fails, the error is logged and the run continues with whatever
                // profiles the manager still holds.
                profileManager.reloadProfiles(app);
            } catch (Exception e) {
                Log.e("AutoDoNotDisturb", "Error reloading profiles", e);
            }
            ActiveProfileManager activeProfileManager = ActiveProfileManager.getInstance(app);
            activeProfileManager.reload();

            final List<Profile> ableToBeActivated = new ArrayList<>(profileManager.getProfiles());
            RollingLog log = RollingLog.getInstance(app);
            TimedSilence silence = TimedSilence.getInstance(app);
            try {
                List<ProfileAndActivationCondition> conditions = profileManager.getEvalOrder(app);

                // While silence is active, no profile is valid, but each resolvable single
                // condition is still applied to its profile.
                if (silence.isActive()) {
                    //don't check anything, run timed silence
                    activeProfileManager.setValidProfiles(app, new ArrayList<Profile>());
                    for (ProfileAndActivationCondition condition : conditions) {
                        if (!condition.isResolvable(app) || !(condition.getActivationCondition(app) instanceof SingleActivationCondition)) {
                            //Unsupported/Invalid
                            continue;
                        }
                        //Apply the condition to the profile
                        ((SingleActivationCondition) condition.getActivationCondition(app)).applyToProfile(app, condition.getProfile(app));
                    }
                    // The flag is saved, so the previous audio state is captured only once per
                    // silence and later runs don't overwrite it with the silenced state.
                    if (!silence.isSettingApplied()) {
                        //Store previous state, and update
                        silence.setPreviousAction(AudioStateManager.getInstance(app).getCurrentProfile());
                        AudioStateManager.getInstance(app).applyProfile(silence.getSetting().getActiveAction());
                        silence.setSettingApplied(true);
                        silence.save();
                        log.logMessage("Updated phone silence setting since timed profile was active", false);
                    }
                    // For example, with 20000 ms left and a 60000 ms interval, the primary alarm
                    // becomes exact at 20500 ms and the secondary at 20500 ms too. The extra 500
                    // ms lands the check just after the remaining time runs out.
                    long timedProfileExpires = silence.getRemainingMs();
                    if (timedProfileExpires > 0 && timedProfileExpires < checkState.primaryDelay) {
                        //will not be hit if nothing for expiry
                        checkState.primaryDelay = timedProfileExpires + 500;
                        checkState.exactAlarm = true;
                    }
                    if (timedProfileExpires > 0 && timedProfileExpires < checkState.secondaryDelay) {
                        //will not be hit if nothing for expiry
                        checkState.secondaryDelay = timedProfileExpires + 500;
                    }
                } else {
                    //Restore automatic functionality
                    if (silence.isSettingApplied()) {
                        //Timed silence ended, apply its end profile, reverting settings where it asks to
                        AudioProfile profile = silence.getSetting().getInactiveAction().clone();
                        // If no previous state was saved, any REVERT values stay as they are and
                        // are passed to applyProfile unchanged.
                        AudioProfile prev = silence.getPreviousAction();
                        if (profile.getDndMode().equals(DndMode.REVERT) && prev != null) {
                            profile.setDndMode(prev.getDndMode());
                        }
                        if (profile.getRingerMode().equals(RingerMode.REVERT) && prev != null) {
                            profile.setRingerMode(prev.getRingerMode());
                        }
                        List<AudioChannel> channels = profile.getChannels();
                        for (int i = 0; i < channels.size(); i++) {
                            AudioChannel channel = channels.get(i);
                            if (channel.getMode().equals(VolumeAction.REVERT) && prev != null) {
                                // A REVERT channel is replaced by the previous profile's channel
                                // for the same stream number.
                                channels.set(i, prev.getChannelByStream(channel.getStreamNumber()));
                            }
                        }
                        profile.setChannels(channels);
                        AudioStateManager.getInstance(app).applyProfile(profile);
                        // Clearing and saving the flag makes this restore happen only once after
                        // silence ends.
                        silence.setSettingApplied(false);
                        silence.save();
                        log.logMessage("Updated phone silence setting since timed profile no longer active", false);
                    }
                    //Start process of selecting what should be done
                    ConditionContext conditionContext = new ConditionContext();
                    // Conditions can read the currently active profile from the context under
                    // TypedKey.PROFILE.
                    conditionContext.put(TypedKey.PROFILE, activeProfileManager.getActiveProfile());
                    List<Profile> active = new ArrayList<>();
                    Profile lastActive = activeProfileManager.getActiveProfile();
                    if (lastActive != null) {
                        // A last active profile that is no longer among the reloaded profiles is
                        // dropped, as judged by contains.
                        if (!ableToBeActivated.contains(lastActive)) {
                            lastActive = null;
                        }
                    }
                    // The first pass considers only the last active profile and those of strictly
                    // higher priority. The current profile therefore stays unless something above
                    // it matches or it stops matching.
                    if (lastActive != null) {
                        List<Profile> candidates = new ArrayList<>();
                        candidates.add(lastActive);
                        for (Profile profile : ableToBeActivated) {
                            if (profile.getPriority().isHigherPriorityThan(lastActive.getPriority())) {
                                candidates.add(profile);
                            }
                        }
                        active = selectProfiles(app, conditionContext, candidates, conditions, checkState);
                    }
                    if (active.size() < 1) {
                        // The second pass over all profiles reuses conditionContext, so conditions
                        // already decided in the first pass are read from it rather than checked
                        // again. Delays from both passes accumulate in the same checkState.
                        active = selectProfiles(app, conditionContext, ableToBeActivated, conditions, checkState);
                    }
                    // An empty list is also stored, which leaves no profile active.
                    activeProfileManager.setValidProfiles(app, active);
                }
            } finally {

                // This runs even when evaluation throws. The inner try/finally still schedules the
                // next alarm if the geofence update fails.
                try {
                    if (!skipGeofenceTask) {
                        AdaptiveGeofences adaptiveGeofences = AdaptiveGeofences.getInstance(app);
                        PlayServicesConnector connector = DNDService.getController();
                        if (connector != null) {
                            adaptiveGeofences.updateGeofences(app, connector);
                        }
                    }
                    // The notification is refreshed only when no profile is active and silence is
                    // off.
                    if (activeProfileManager.getActiveProfile() == null && !silence.isActive()) {
                        //No profile active, ensure notification is cleared
                        DndNotifications.updateStatusNotification(app);
                    }
                } finally {
                    if (!checkState.skipAlarm) {
                        if (!checkState.exactAlarm) {
                            // Both branches use code 0, so the new primary alarm replaces whatever
                            // default alarm was pending.
                            scheduleWindowedCheck(app, checkState.primaryDelay, REQUEST_CODE_DEFAULT);
                        } else {
                            scheduleExactCheck(app, checkState.primaryDelay, REQUEST_CODE_DEFAULT);
                        }
                    }
                    // Scheduled only if silence or some condition lowered the secondary delay. It
                    // uses code 1, so it sits next to the primary alarm.
                    if (checkState.secondaryDelay < Long.MAX_VALUE) {
                        scheduleExactCheck(app, checkState.secondaryDelay, REQUEST_CODE_TIMED);
                    }
                }
            }
        }
    }

    /**
     * Always schedules a follow-up check, unlike storeLastLocation with false.
     */
    public static void saveLastLocation(Context context, LocationSnapshot location) {
        storeLastLocation(context, location, true);
    }

    public static void storeLastLocation(Context context, LocationSnapshot location, boolean andScheduleCheck) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // The time is stored under its own key as well as inside the JSON. loadLastLocation lets
        // the separate key win when it is nonzero.
        editor.putLong("lastLocationTime", location.getElapsedMillis());
        editor.putString("lastLocation", DataTables.createGson().toJson(location));
        editor.apply();
        if (andScheduleCheck) {
            // Windowed, so with a 60000 ms interval the check fires between 0.5 s and 60.5 s from
            // now.
            scheduleWindowedCheck(context, 500, REQUEST_CODE_DEFAULT);
        }
    }

    public static boolean isSignificantMove(final Location newLocation, final Location lastLocation) {
        // Delegates to AdaptiveGeofences, so location storage and geofencing use the same idea of
        // a significant move.
        return AdaptiveGeofences.isSignificantMove(newLocation, lastLocation);
    }

    public static PendingIntent getDefaultPendingIntent(Context context) {
        return getPendingIntent(context, REQUEST_CODE_DEFAULT);
    }

    public static PendingIntent getPendingIntent(Context context, int code) {
        Intent broadcast = new Intent(context, ProfileChecker.class);
        return buildPendingIntent(context, broadcast, code);
    }

    public static PendingIntent getPendingIntentFor(Context context, Intent broadcast) {
        return buildPendingIntent(context, broadcast, REQUEST_CODE_DEFAULT);
    }

    public static PendingIntent buildPendingIntent(Context context, Intent broadcast, int requestCode) {
        // The request code together with the intent identifies the PendingIntent. The same pair
        // yields the same one, which is what lets a new alarm replace an old one; it takes the
        // extras of the newest intent.
        return PendingIntent.getBroadcast(context, requestCode, broadcast, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    public static long getDefaultWindow(Context context) {
        // The window equals the check interval, so a windowed alarm can arrive up to one full
        // interval after its start.
        return Preferences.getBackgroundTaskInterval(context);
    }

    public static long getCheckInterval(Context context) {
        return Preferences.getBackgroundTaskInterval(context);
    }

    public static long getTimeSinceLastRun() {
        if (lastRunTime == 0) {
            return -1;
        }
        // Elapsed time since the last run that got past the outdated gate, in milliseconds.
        return SystemClock.elapsedRealtime() - lastRunTime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras default to false, so a bare broadcast runs a full check with geofences.
        runProfileChecks(context, intent.getBooleanExtra("skipGeofenceTask", false), intent.getBooleanExtra(ONLY_RUN_IF_OUTDATED, false));
    }

    /**
     * Class for holding various extra important state variables
     */
    public static class CheckState {
        /**
         * Whether neither the exact nor the inexact
         * primary alarm should be scheduled
         */
        private boolean skipAlarm = false;
        /**
         * 10000 is only an initializer. The constructor always replaces it with the check
         * interval.
         */
        private long primaryDelay = 10000;
        /**
         * Whether the primary alarm is to be
         * exact instead of inexact
         */
        private boolean exactAlarm = false;
        /**
         * Secondary is always scheduled as an exact alarm
         */
        private long secondaryDelay = Long.MAX_VALUE;

        public CheckState(Context context) {
            // The starting value is the user's background interval, which conditions and timed
            // silence may lower during a run.
            primaryDelay = getCheckInterval(context);
        }

        public long getSecondaryDelay() {
            return secondaryDelay;
        }

        public long getPrimaryDelay() {
            return primaryDelay;
        }

        public boolean isExactAlarm() {
            return exactAlarm;
        }

        public boolean isSkipAlarm() {
            return skipAlarm;
        }
    }
}
