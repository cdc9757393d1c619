/*
 * Keeps one process-wide record of which profile is active and which profiles are currently valid,
 * and persists both along with the audio state captured when the active profile was switched on.
 * Callers supply the valid set through setValidProfiles or removeProfiles, and the
 * highest-priority entry is then chosen. activate and deactivate apply the profile's on-active or
 * on-inactive audio setting through AudioStateManager, resolving REVERT entries against the
 * captured state. A successful switch saves, shows a status notification, sends the
 * ACTION_ACTIVE_PROFILE_CHANGED broadcast and schedules another profile check one second later.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.notification.DndNotifications;
import org.calvanix.autodonotdisturb.profile.AudioChannel;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profile.VolumeAction;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

public class ActiveProfileManager extends PersistentSettings {

	/**
	 * Action of the broadcast that notifyProfileChanged sends after each switch or refresh.
	 */
	public static String ACTION_ACTIVE_PROFILE_CHANGED = "org.example.autodonotdisturb.ActiveProfileChanged";

	private static volatile ActiveProfileManager instance;
	private static final Object lock = new Object();

	/**
	 * Returns at once. When this call creates the instance, loading runs in a background
	 * AsyncTask, so the first caller can see the fields before load finishes. The volatile field
	 * and the second null check under the lock stop a race from building two instances.
	 */
	public static ActiveProfileManager getInstance(Context context){
		if (instance != null){ //Volatile
			return instance;
		}
		synchronized (lock){
			if (instance == null){
				instance = new ActiveProfileManager(context);
				new AsyncTask<Void,Void,Void>(){
					protected Void doInBackground(Void... params){
						try{
							instance.load();
						}catch (Exception e){
							Log.e("AutoDoNotDisturb","Error occured loading!",e);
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
	 * Blocking variant that loads on the calling thread, including when an earlier getInstance
	 * left the instance unloaded, so the persisted fields are ready when it returns.
	 */
	public static ActiveProfileManager initInstance(Context context){
		if (instance != null){
			if (!instance.isLoaded()){
				instance.load();
			}
			return instance;
		}
		synchronized (lock){
			if (instance == null){
				instance = new ActiveProfileManager(context);
				instance.load();
			}
		}
		return instance;
	}


	/**
	 When the profile was activated, it stored DnD/RingerMode state, so apply it if there were any 'revert' settings
	 @Param profileSetting The setting to enforce
	 **/
	private void applyRevertSettings(AudioProfile profileSetting){
		if (profileSetting.getDndMode().equals(DndMode.REVERT) && originalSetting != null){
			profileSetting.setDndMode(originalSetting.getDndMode());
		}
		if (profileSetting.getRingerMode().equals(RingerMode.REVERT) && originalSetting != null){
			profileSetting.setRingerMode(originalSetting.getRingerMode());
		}
		// A REVERT channel is swapped for the channel of the same stream from the captured state.
		// When no state was captured, the channel stays REVERT.
		List<AudioChannel> channels = profileSetting.getChannels();
		for (int i = 0; i<channels.size();i++){
			AudioChannel channel = channels.get(i);
			if (channel.getMode().equals(VolumeAction.REVERT) && originalSetting != null){
				channels.set(i,originalSetting.getChannelByStream(channel.getStreamNumber()));
			}
		}
		profileSetting.setChannels(channels);
	}

	@PersistentSettings.Persisted (key = "DNDActiveProfileManager.activeProfile") @SerializedName ("activeProfile") private volatile Profile activeProfile;
	/**
	 * Audio state read just before the current profile was applied, and the REVERT entries of both
	 * its settings are resolved against it. Deactivation does not clear it; the next activate
	 * overwrites it.
	 */
	@PersistentSettings.Persisted (key = "DNDActiveProfileManager.originalDNDSetting") @SerializedName ("originalDNDSetting")
	private AudioProfile originalSetting = null;
	@PersistentSettings.Persisted (key = "DNDActiveProfileManager.validProfiles") @SerializedName ("validProfiles")
	private volatile List<Profile> validProfiles = new ArrayList<Profile>();


	@Override
	public void onLoaded() {

	}

	@Override
	public String getPreferencesName(Context context) {
		return context.getString(R.string.o5);
	}

	private ActiveProfileManager(Context context)
	{
		super(context);
	}

	/**
	 * The order matters. The old profile is deactivated first so that its inactive setting still
	 * resolves REVERT against the old captured state, and the new state is captured before
	 * anything is applied.
	 */
	protected synchronized void activate(Context context, Profile profile) {
		deactivate(context);

		originalSetting = AudioStateManager.getInstance(context).getCurrentProfile();

		this.activeProfile = profile;

		// Cloned so that the REVERT substitution changes only this copy and not the profile's
		// stored setting.
		AudioProfile activeSetting = profile.getOnActiveSetting().clone();

		applyRevertSettings(activeSetting);

		AudioStateManager.getInstance(context).applyProfile(activeSetting);

		save();
		notifyProfileChanged(context);
		RollingLog.loadInstance(context).logMessage("Profile '"+profile.getName()+"' activated",false);
	}

	public synchronized void updateActiveProfile(Context context){
		List<Profile> valids = new ArrayList<Profile>(validProfiles);
		// ProfilePriorityComparator puts the highest priority at index 0.
		Collections.sort(valids,new ProfilePriorityComparator());

		Profile activeProfile = getActiveProfile();
		// An active profile that has left the valid set is switched off even when nothing replaces
		// it.
		if (!valids.contains(activeProfile)){
			deactivate(context);
			activeProfile = null;
		}
		if (valids.size() < 1){
			return;
		}

		Profile newProfile = valids.get(0);

		// A switch happens only for a strictly higher priority. On a tie the current profile
		// stays: an active profile at the same level as valids.get(0) is kept.
		if (activeProfile == null //No active
		 || newProfile.getPriority().isHigherPriorityThan(activeProfile.getPriority())) //New has higher priority
		{
			if (activeProfile != null){ //Deactivate current profile if needed
				deactivate(context);
			}
			activate(context, newProfile);
		}
	}

	/**
	 * Returns true only if a profile was active and its inactive setting was applied. Returns
	 * false when nothing was active or when a step threw.
	 */
	protected synchronized boolean deactivate(Context context) {
		if (this.activeProfile != null) {

			try {
				Profile wasActive = activeProfile;

				AudioProfile inactiveSetting = activeProfile.getOnInactiveSetting().clone();

				applyRevertSettings(inactiveSetting);

				AudioStateManager.getInstance(context).applyProfile(inactiveSetting);

				this.activeProfile = null;
				save();

				notifyProfileChanged(context);
				RollingLog.loadInstance(context).logMessage("Profile '"+wasActive.getName()+"' deactivated",false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AutoDoNotDisturb","Error deactivating profile "+activeProfile.getName(),e);
				RollingLog.loadInstance(context).logMessage("Error deactiviating profile "+activeProfile.getName()+": "+e.getMessage(),true);
				return false;
			}

			return true;
		}
		return false;
	}

	public Profile getActiveProfile(){
		return activeProfile;
	}

	/**
	 * Returns a copy, so callers cannot change the held list.
	 */
	public List<Profile> getValidProfiles(){
		return new ArrayList<Profile>(validProfiles);
	}

	public void notifyProfileChanged(Context context){
		Profile profile = activeProfile;
		if (profile != null){
			DndNotifications.showFormattedStatus(context,profile.getName());
		}
		Intent intent = new Intent(ACTION_ACTIVE_PROFILE_CHANGED);
		context.sendBroadcast(intent);
		ProfileChecker.scheduleCheckAfter(context,1000L); //Schedule a check a second later
	}

	/**
	 * An empty argument list returns without saving.
	 */
	public synchronized void removeProfiles(Context context,Profile... removedProfiles) {
		if (removedProfiles.length < 1){
			return;
		}
		//Sanity check!
		if (!validProfiles.contains(activeProfile)){
			deactivate(context);
		}

		for(Profile profile : removedProfiles) {
			if (validProfiles.contains(profile)) {
				validProfiles.remove(profile);
				if (activeProfile != null && activeProfile.equals(profile)) {
					deactivate(context);
				}
			}
		}

		// Unlike updateActiveProfile, this activates the top remaining profile with no priority
		// comparison, because nothing is active.
		if (activeProfile == null){ //Nothing active, try next profile
			if (validProfiles.size()>0){
				List<Profile> profiles = new ArrayList<Profile>(validProfiles);
				Collections.sort(profiles,new ProfilePriorityComparator());
				activate(context,profiles.get(0));
			}
		}
		save();
	}


	/**
	 * Orders higher priority first: negative when lhs outranks rhs, zero when they are equal,
	 * positive otherwise.
	 */
	private static class ProfilePriorityComparator implements Comparator<Profile>{
		@Override
		public int compare(Profile lhs, Profile rhs) {
			if (lhs.getPriority().isHigherPriorityThan(rhs.getPriority())){
				return -1;
			}
			if (lhs.getPriority().isSamePriority(rhs.getPriority())){
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Replaces the held active profile with the current copy that has the same id. If that id is
	 * gone, the old object is kept. It is saved, so the next check judges the current copy.
	 */
	public void refreshActiveProfile(Context context){
		//The activeProfile might have been updated, so reload it from the profilemanager
		Profile profile = getActiveProfile();
		if (profile == null){
			return;
		}
		// Profiles compare by id, so swapping in the newer copy leaves membership in the valid
		// list unchanged.
		Profile newProfile = ProfileManager.loadInstance(context).getProfile(profile.getId());
		if (newProfile != null){
			this.activeProfile = newProfile;
			save();
			notifyProfileChanged(context);
		}
	}

	/**
	 * The held list object is kept and only its contents are replaced. The active profile is then
	 * chosen again from the new set.
	 */
	public synchronized void setValidProfiles(Context context,List<Profile> validProfiles){
		this.validProfiles.clear();
		this.validProfiles.addAll(validProfiles);
		updateActiveProfile(context);
		save();
	}




}
