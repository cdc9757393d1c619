/*
 * Links a profile and one of its activation conditions by id, so only the two ids are serialized.
 * The objects are looked up on demand and cached in transient fields.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;

public class ProfileAndActivationCondition {

	@SerializedName ("profileID")
	private String profileId;
	private transient Profile profile;

	@SerializedName ("activationConditionID")
	private String activationConditionId;
	private transient ActivationCondition activationCondition;

	public ProfileAndActivationCondition(String profileId,String activationConditionId){
		this.profileId = profileId;
		this.activationConditionId = activationConditionId;
	}

	public ProfileAndActivationCondition(Profile profile,ActivationCondition activationCondition){
		this.profileId = profile.getId();
		this.activationConditionId = activationCondition.getUniqueId();
		this.profile = profile;
		this.activationCondition = activationCondition;
	}

	public boolean isResolvable(Context context){
		return (getProfile(context) != null && getActivationCondition(context) != null);
	}

	/**
	 * Resolves through the profile, so it stays null while the profile cannot be found. A null
	 * result is not cached and the lookup is retried on the next call, but a found object is kept
	 * from then on.
	 */
	public ActivationCondition getActivationCondition(Context context){
		synchronized (this){
			if (activationCondition == null){
				Profile profile = getProfile(context);
				if (profile != null){
					activationCondition = profile.getActivationCondition(activationConditionId);
				}
			}
		}
		return activationCondition;
	}

	public Profile getProfile(Context context){
		synchronized (this){
			if (profile == null){
				profile = ProfileManager.loadInstance(context).getProfile(profileId);
			}
		}
		return profile;
	}


}
