/*
 * Base class for screens that edit one Profile. It holds the profile, restores it by ID from saved
 * state and saves it through ProfileManager. onSaveInstanceState stores the ID under "profileID".
 * restoreProfile, run from both onCreate and onViewStateRestored, reloads the profile and hands
 * the bundle to the restoreState hook. Saving writes only valid profiles and refreshes the main
 * activity's navigation menu when the active profiles change.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.ConfigException;

public class ProfileFragment extends Fragment {
	protected volatile Profile profile;

	public Profile getProfile(){
		return profile;
	}

	/**
	 * A null bundle or a missing or null ID leaves the profile as it is. An ID the manager no
	 * longer knows sets the profile to null and skips restoreState.
	 */
	protected void restoreProfile(Bundle savedInstanceState){
		if (savedInstanceState == null){
			return;
		}

		if (savedInstanceState.containsKey("profileID")){
			String profileID = savedInstanceState.getString("profileID");
			if (profileID != null) {
				ProfileManager pm = ProfileManager.loadInstance(getContext());
				this.profile = pm.getProfile(profileID);
				if (this.profile != null){
					restoreState(savedInstanceState, profile);
				}
			}
		}
	}


	public void restoreState(Bundle savedInstanceState, Profile profile){

	}

	public void pushProfileToActivity(Activity activity){
		if (!(activity instanceof MainActivity)){
			return;
		}

		MainActivity ma = (MainActivity) activity;

		ma.openProfileFragment(MainActivity.NO_SELECTION_ID, profile);
	}



	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreProfile(savedInstanceState);
	}

	public void saveProfile(Context context){
		saveProfileAndRefresh(context, false);
	}


	/**
	 * Invalid profiles are not saved. After a save, the menu is rebuilt only when
	 * updateActiveProfiles reports a change and the host is the main activity; a ConfigException
	 * there is printed, not rethrown.
	 */
	public void saveProfileAndRefresh(Context context, boolean refreshProfileList){
		ProfileManager pm = ProfileManager.loadInstance(context);

		if (profile == null){
			return;
		}

		if (profile.isValid()){
			pm.saveProfile(profile, context);
			boolean refresh = pm.updateActiveProfiles(context);
			if (refresh)
			{
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity != null && fragmentActivity instanceof MainActivity){
					try {
						((MainActivity) fragmentActivity).refreshNavigationMenu();
					} catch (ConfigException e) {
						e.printStackTrace();
					}
				}


			}

		}
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (profile != null){

			outState.putString("profileID", profile.getId());
		}
		saveState(outState);
	}

	/**
	 * Empty hook for subclasses; onSaveInstanceState calls it after the profile's ID is written.
	 */
	public void saveState(Bundle outState){

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoreProfile(savedInstanceState);
	}
}
