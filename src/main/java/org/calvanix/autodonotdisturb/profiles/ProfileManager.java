/*
 * Keeps a single, shared set of profiles keyed by id, persisted as one JSON string in private
 * SharedPreferences. It can be loaded in the background by getInstance or at once by loadInstance.
 * Loading reads format 1 (ProfileData entries, converted with toProfile) or later formats (Profile
 * entries), restores the stored evaluation order, and attaches one shared listener to each
 * profile. That listener rebuilds the evaluation order whenever a condition changes. Saving and
 * removing rebuild the evaluation order too and schedule a profile check about one second later.
 * updateActiveProfiles enforces the profile, enabled-profile and condition limits for subscribed
 * users who are not premium.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.util2.DataTables;

public class ProfileManager {

    /**
     * Read by updateActiveProfiles, which removes profiles past the third in name order, and by
     * needsReload, which reports true above this count.
     */
    public static final int MAX_ENABLED_PROFILES = 3;
    /**
     * At most this many runnable profiles stay enabled after updateActiveProfiles; later ones in
     * name order are disabled.
     */
    public static final int MAX_TIMED_PROFILES = 2;


    /**
     * Guards creation of the singleton, so two threads that both see a null instance still build
     * only one manager.
     */
    private static final Object LOCK = new Object();
    private static ProfileManager instance;

    private Map<String, Profile> profilesById = new HashMap<>();
    /**
     * A flat list of (profile, single condition) pairs in ascending condition priority, rebuilt
     * whenever profiles or their conditions change.
     */
    private List<ProfileAndActivationCondition> evalOrder = new ArrayList<>();
    /**
     * Set true after the first load attempt even when it failed, so loadProfiles will not run
     * again until reloadProfiles clears it.
     */
    private boolean loaded = false;
    private SharedPreferences prefs;
    private ProfileConditionListener conditionListener = new ProfileConditionListener(this);

    /**
     * Passes the group condition this manager's single shared listener through replaceListener,
     * keyed by the listener class, so changes to the profile's conditions rebuild the evaluation
     * order.
     */
    private void attachListener(Profile profile){
        profile.getGroupActivationCondition().replaceListener(ProfileConditionListener.class, conditionListener);
    }

    private synchronized void reloadEvalOrder(Context context){
        evalOrder = this.buildEvalOrder(context);
    }

    /**
     * Makes one entry for each single condition of each profile and sorts the entries by the
     * condition's priority, lowest first.
     */
    private List<ProfileAndActivationCondition> buildEvalOrder(final Context context){
        List<ProfileAndActivationCondition> evalOrder = new ArrayList<>();
        for(Profile p : this.getProfiles()){
            for(SingleActivationCondition c : p.getSingleConditions().values()){
                evalOrder.add(new ProfileAndActivationCondition(p, c));
            }
        }
        Collections.sort(evalOrder, new Comparator<ProfileAndActivationCondition>() {
            @Override
            public int compare(ProfileAndActivationCondition lhs, ProfileAndActivationCondition rhs) {
                // A pair where either side is not resolvable compares as equal to the other, so it
                // keeps its place among its neighbours rather than being ranked.
                if(lhs.isResolvable(context) && rhs.isResolvable(context)){
                    SingleActivationCondition single1 = (SingleActivationCondition) lhs.getActivationCondition(context);
                    SingleActivationCondition single2 = (SingleActivationCondition) rhs.getActivationCondition(context);
                    return Double.compare(single1.getPriority(), single2.getPriority());
                }else{
                    return 0;
                }
            }
        });
        return evalOrder;
    }

    private ProfileManager(Context context){
        prefs = context.getSharedPreferences(context.getString(R.string.u5), Context.MODE_PRIVATE);
    }

    /**
     * Returns at once when an instance exists, even one whose profiles are still loading; a new
     * instance starts loading on an AsyncTask, so callers should check isLoaded() before relying
     * on its profiles.
     */
    public static ProfileManager getInstance(final Context context){
        if(instance != null){
            return instance;
        }
        // Checked a second time under the lock so that a thread that was waiting does not create a
        // second manager.
        synchronized (LOCK){
            if(instance == null){
                instance = new ProfileManager(context);
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            instance.loadProfiles(context);
                        } catch (Exception e) {
                            Log.e("AutoDoNotDisturb", "Error occured loading profiles!", e);
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        }
        return instance;
    }

    /**
     * Gets the singleton instance. Note this also calls {@link ProfileManager#loadProfiles(android.content.Context)}
     * synchronously on the calling thread if the profiles are not loaded yet
     * @param context Context
     * @return ProfileManager
     */
    public static ProfileManager loadInstance(final Context context){
        // An existing but unloaded instance is loaded here on the calling thread, outside LOCK;
        // loadProfiles itself is synchronized.
        if(instance != null){
            if(!instance.isLoaded()){
                try {
                    instance.loadProfiles(context);
                } catch (Exception e) {
                    Log.e("AutoDoNotDisturb", "Error occured loading profiles!", e);
                    e.printStackTrace();
                }
            }
            return instance;
        }
        synchronized (LOCK){
            if(instance == null){
                instance = new ProfileManager(context);
                try {
                    instance.loadProfiles(context);
                    Log.i("AutoDoNotDisturb", "Loaded "+instance.getProfiles().size()+" profiles!");
                } catch (Exception e) {
                    Log.e("AutoDoNotDisturb", "Error occured loading profiles!", e);
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    private Gson getSerializer(){
        return DataTables.createGson();
    }

    /**
     * Replaces the in-memory order with the stored entries; an entry that fails to parse is logged
     * and skipped, so the list can come back shorter than the stored one.
     */
    private synchronized void parseEvalOrder(final Context context, Gson gson, JsonObject data){
        JsonElement storedOrder = data.get("evalOrder");
        this.evalOrder.clear();
        for(JsonElement jsonEval : storedOrder.getAsJsonArray()){
            try{
                ProfileAndActivationCondition eval = gson.fromJson(jsonEval, ProfileAndActivationCondition.class);
                this.evalOrder.add(eval);
            }catch(Exception e){
                Log.e("AutoDoNotDisturb", "Error occured loading order to evaluate conditions of profiles!", e);
                e.printStackTrace();
            }
        }
        RollingLog.loadInstance(context).logMessage("Loaded evaluation order length "+this.evalOrder.size(), true);
    }

    /**
     * Writes at once, not on an AsyncTask: each check reloads the profiles from the stored state,
     * and a change whose save still waited in a queue would be lost to that reload.
     */
    public void saveProfilesAsync(){
        try {
            saveProfiles();
        } catch (Exception e) {
            Log.e("AutoDoNotDisturb", "Error occured saving profiles!", e);
            e.printStackTrace();
        }
    }

    /**
     * Loops over the copy that getProfiles returns, so removing entries from the map during the
     * loop does not disturb the iteration.
     */
    public void removeAllProfiles(Context context){
        for(Profile p : this.getProfiles()){
            this.removeProfile(context, p.getId());
        }
        reloadEvalOrder(context);
    }

    /**
     * An unknown id returns null, yet the save, the scheduled check about 1000 ms later and the
     * rebuild of the order still happen.
     */
    public Profile removeProfile(Context context, String profileId){
        Profile p = this.profilesById.remove(profileId);
        this.saveProfilesAsync();
        if(p != null) {
            p.getGroupActivationCondition().activate(context, p);
        }
        ProfileChecker.scheduleInexactCheck(context, 1000L);
        reloadEvalOrder(context);
        return p;
    }


    /**
     * Enforces the profile limits: removes profiles beyond the allowed count, disables
     * enabled profiles beyond the allowed count and trims conditions over the limit.
     * The held active profile is refreshed, so the next check judges its current copy.
     * @return whether any profile was changed
     */
    public boolean updateActiveProfiles(Context context){
        // The limits below apply only to a user who has an active subscription and is not premium;
        // anyone else gets false with nothing changed.
        if(!MainActivity.hasActiveSubscription(context)){
            return false;
        }
        if(MainActivity.isPremiumUser(context)){
            return false;
        }
        List<Profile> profiles = this.getProfiles();
        // Profiles are ranked by name, ignoring case, and a null name compares as equal, so that
        // order decides which profiles survive the limits.
        Collections.sort(profiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile lhs, Profile rhs) {
                if(lhs.getName() == null || rhs.getName() == null){
                    return 0;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        int enabledCount = 0;
        int totalIndex = 0;
        boolean changed = false;
        for(Profile p : profiles){
            totalIndex++;
            // Example with the names A, B, C, D: D is the fourth (index 4 > 3) and is removed.
            // Among the runnable ones, A and B stay enabled and C is disabled, because two already
            // count toward MAX_TIMED_PROFILES.
            if(totalIndex > MAX_ENABLED_PROFILES){
                this.removeProfile(context, p.getId());
                this.saveProfilesAsync();
            }
            if(p.isRunnable()){
                if(enabledCount >= MAX_TIMED_PROFILES){
                    p.setEnabled(false);
                    this.saveProfilesAsync();
                    changed |= true;
                }else{
                    enabledCount++;
                }
            }
            // A profile with too many conditions has them trimmed through updateSingleConditions,
            // and that counts as a change.
            if(p.exceedsConditionLimit()){
                p.updateSingleConditions(context);
                changed |= true;
            }
        }
        // The order is rebuilt, and the active profile refreshed, only when a profile was disabled
        // or trimmed.
        if(changed){
            this.reloadEvalOrder(context);
            ActiveProfileManager.initInstance(context).refreshActiveProfile(context);
        }
        return changed;
    }

    public List<Profile> getEnabledProfiles(){
        List<Profile> enabledProfiles = new ArrayList<>();
        for(Profile p : this.getProfiles()){
            if(p.isRunnable()){
                enabledProfiles.add(p);
            }
        }
        return enabledProfiles;
    }

    /**
     * Builds the order lazily when it is empty, for example when no order was stored, or after
     * every stored entry failed to parse.
     */
    public List<ProfileAndActivationCondition> getEvalOrder(Context context){
        if(evalOrder.size() < 1){
            this.evalOrder = this.buildEvalOrder(context);
        }
        return this.evalOrder;
    }

    public Profile getProfile(String profileId){
        return this.profilesById.get(profileId);
    }

    /**
     * Returns a new list, so callers may sort or loop over it while profiles are added or removed.
     */
    public synchronized List<Profile> getProfiles(){
        return new ArrayList<>(this.profilesById.values());
    }

    public boolean isLoaded(){
        return this.loaded;
    }

    /**
     * True when there are more profiles than MAX_ENABLED_PROFILES, or when any profile exceeds its
     * condition limit.
     */
    public boolean needsReload(Context context){
        List<Profile> profiles = this.getProfiles();
        if(profiles.size() > MAX_ENABLED_PROFILES){
            return true;
        }
        for(Profile p : profiles) {
            p.isRunnable();
            if(p.exceedsConditionLimit()){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing once loaded. An empty or missing "profiles" preference leaves the map as it is,
     * and a profile that fails to parse is logged and skipped while the rest still load.
     */
    public synchronized void loadProfiles(Context context) throws Exception {
        if(loaded){
            return;
        }
        try {
            String data = prefs.getString("profiles", "");
            Gson gson = this.getSerializer();
            JsonParser parser = new JsonParser();
            if (data != null && data.length() > 0) {
                JsonElement json = parser.parse(data);
                JsonElement formatVer = json.getAsJsonObject().get("formatVersion");
                // Stored data without a formatVersion key counts as format 1.
                int formatVersion = 1;
                if (formatVer == null) {
                    formatVersion = 1;
                } else {
                    formatVersion = formatVer.getAsInt();
                }
                this.profilesById.clear();
                for (JsonElement jsonProfile : json.getAsJsonObject().get("profiles").getAsJsonArray()) {
                    try{
                        Profile profile;
                        // format version 1 stored ProfileData entries, converted on load
                        if (formatVersion == 1) {
                            ProfileData oldProfile = gson.fromJson(jsonProfile, ProfileData.class);
                            profile = oldProfile.toProfile(context);
                        } else {
                            profile = gson.fromJson(jsonProfile, Profile.class);
                        }
                        // A profile that parses as null is skipped; every stored profile gets its
                        // conditions reloaded and the shared listener attached before use.
                        if (profile != null) {
                            this.profilesById.put(profile.getId(), profile);
                            profile.reloadConditions(context);
                            attachListener(profile);
                        }
                    }catch(Exception e){
                        Log.e("AutoDoNotDisturb", "Error occured loading profiles!", e);
                        e.printStackTrace();
                    }
                }
                parseEvalOrder(context, gson, json.getAsJsonObject());
            }
        }catch(Exception e){
            throw e;
        }finally{
            // Runs even when parsing throws, so a failed load is not retried automatically;
            // reloadProfiles clears the flag to force another attempt.
            loaded = true;
        }

    }

    /**
     * Clears the loaded flag first, because loadProfiles returns at once while the flag is set.
     */
    public void reloadProfiles(Context context) throws Exception{
        this.loaded = false;
        this.loadProfiles(context);
    }

    /**
     * Serializes each profile and each evaluation-order entry, skipping any that throw, and always
     * writes formatVersion 2. apply() updates the in-memory preferences at once and writes them to
     * disk in the background.
     */
    public synchronized void saveProfiles() throws Exception {
        Gson gson = this.getSerializer();
        JsonArray arr = new JsonArray();
        for(Profile p : this.getProfiles()){
            try{
                arr.add(gson.toJsonTree(p));
            }catch(Exception e){
                Log.e("AutoDoNotDisturb", "Error occured saving profiles!", e);
                e.printStackTrace();
            }
        }

        JsonArray arrEval = new JsonArray();
        for(ProfileAndActivationCondition eval : this.evalOrder){
            try{
                arrEval.add(gson.toJsonTree(eval));
            }catch (Exception e){
                Log.e("AutoDoNotDisturb", "Error occured saving evaluation order entry!", e);
                e.printStackTrace();
            }
        }

        JsonObject data = new JsonObject();
        data.add("profiles", arr);
        data.add("formatVersion", new JsonPrimitive(2));
        data.add("evalOrder", arrEval);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profiles", data.toString());
        editor.apply();
    }

    /**
     * Stores or replaces the profile under its id. The listener is attached only when no profile
     * with this id was stored before. The active profile is refreshed when it equals this one by
     * id.
     */
    public void saveProfile(Profile profile, Context context){
        Profile previousProfile = profilesById.get(profile.getId());
        this.profilesById.put(profile.getId(), profile);
        if(previousProfile == null){
            this.attachListener(profile);
        }
        this.saveProfilesAsync();
        ProfileChecker.scheduleInexactCheck(context, 1000L);
        reloadEvalOrder(context);
        Profile active = ActiveProfileManager.initInstance(context).getActiveProfile();
        if(active != null && active.equals(profile)){
            ActiveProfileManager.initInstance(context).refreshActiveProfile(context);
        }
    }

    /**
     * Shared by every profile this manager loads or adds; any condition change rebuilds the whole
     * evaluation order.
     */
    public static class ProfileConditionListener implements ActivationCondition.Listener{

        private ProfileManager manager;
        private ProfileConditionListener(ProfileManager manager){
            this.manager = manager;
        }

        @Override
        public void onChanged(Context context, ActivationCondition source) {
            manager.reloadEvalOrder(context);
        }
    }

}
