/*
 * Describes one user profile: an id, name, enabled flag, priority, the audio settings to apply
 * while it is active and while it is inactive, and a group of activation conditions, all
 * serialized with Gson. Conditions are read through two cached maps, one of every condition by
 * unique id and one of the single conditions. initConditions builds both maps from the group and
 * rebuilds them whenever the group reports a change, and reads go through the lock and return
 * copies or single lookups. Equality and hashing use the id alone, so two objects loaded at
 * different times count as the same profile.
 */
package org.calvanix.autodonotdisturb.profiles;

import android.content.Context;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.util.Predicate;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvanix.autodonotdisturb.activationConditions.ActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.GroupedActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.group.GroupActivationConditionImpl;
import org.calvanix.autodonotdisturb.activationConditions.individual.BluetoothActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.LocationActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.util2.Holder;

public class Profile{

	public static final int CONDITION_LIMIT = 4; //No more than 4 conditions are allowed in a profile

	/**
	 * Two profiles are equal exactly when these ids are equal.
	 */
	@SerializedName ("id") private final String id;
	@SerializedName ("name") private String name;
	@SerializedName ("enabled") private boolean enabled;
	@SerializedName ("priority") private ProfilePriority priority = ProfilePriority.getDefault();
	@SerializedName ("onProfileActiveSetting") private AudioProfile onActiveSetting;
	@SerializedName ("onProfileInactiveSetting") private AudioProfile onInactiveSetting;

	/**
	 * Starts as an empty group with the UNDEFINED operator, and getGroupActivationCondition
	 * recreates it if it is null.
	 */
	@SerializedName ("activationCondition") private GroupedActivationCondition activationCondition = new GroupActivationConditionImpl(GroupedActivationCondition.Operator.UNDEFINED);

    /**
     * Transient, so it is not serialized, and initConditions assigns a new lock object each time
     * it runs.
     */
    private transient Object lock = new Object();
    @GuardedBy("lock") private transient Map<String,ActivationCondition> allActivationConditions = new HashMap<>();
    /**
     * Each rebuild replaces these maps whole rather than changing them in place, so a copy taken
     * under the lock is consistent.
     */
    private transient Map<String,SingleActivationCondition> singleActivationConditions = new HashMap<>();

	// Caches the conditions and refreshes the cache whenever the group changes
	private void initConditions(){
        lock = new Object();
        synchronized (lock){
            this.allActivationConditions = this.getGroupActivationCondition().getConditionsByUniqueId();
            this.singleActivationConditions = this.getGroupActivationCondition().getSingleConditions();
        }

	    // The listener rebuilds both maps from the group each time it reports a change, so the
	    // caches follow edits made through the group.
	    this.getGroupActivationCondition().addListener(new ActivationCondition.Listener() {
            @Override
            public void onChanged(Context context, ActivationCondition activationCondition) {
                synchronized (lock) {
                    Profile.this.allActivationConditions = getGroupActivationCondition().getConditionsByUniqueId();
                    Profile.this.singleActivationConditions = getGroupActivationCondition().getSingleConditions();
                }
            }
        });
    }

	/**
	 * Leaves the name and both audio settings null, so isValid is false until they are set.
	 */
	public Profile(String id){
		this.id = id;
		initConditions();
	}

	/**
	 * Rejects a null id, a null name or a null audio setting with IllegalArgumentException. A null
	 * priority is accepted, and getPriority later replaces it with the default.
	 */
	public Profile(String id,String name,boolean enabled,ProfilePriority priority,AudioProfile onActiveSetting,AudioProfile onInactiveSetting){
		if (id == null){
			throw new IllegalArgumentException("DNDProfile has null id!");
		}
		this.id = id;
		if (name == null){
			throw new IllegalArgumentException("DNDProfile has null name!");
		}
		this.name = name;
		this.enabled = enabled;
		setOnActiveSetting(onActiveSetting);
		setOnInactiveSetting(onInactiveSetting);
		this.priority = priority;
		initConditions();
	}

	public void setName(String name) {
		this.name = name;
	}

	public synchronized void setOnActiveSetting(AudioProfile onActiveSetting) {

		if (onActiveSetting == null){
			throw new IllegalArgumentException("DNDProfile has null active DNDSetting!");
		}
		this.onActiveSetting = onActiveSetting;
	}

	public synchronized void setOnInactiveSetting(AudioProfile onInactiveSetting) {

		if (onInactiveSetting == null){
			throw new IllegalArgumentException("DNDProfile has null inactive DNDSetting!");
		}
		this.onInactiveSetting = onInactiveSetting;
	}

	public synchronized void setPriority(ProfilePriority priority) {
		this.priority = priority;
	}

	/**
	 * Checks only the cached single conditions.
	 */
	public boolean hasBluetoothCondition(){
		return anyConditionMatches(new Predicate<SingleActivationCondition>() {
			@Override
			public boolean apply(SingleActivationCondition input) {
				return (input instanceof BluetoothActivationCondition);
			}
		});
	}
	public boolean hasCalendarCondition(){
		return anyConditionMatches(new Predicate<SingleActivationCondition>() {
			@Override
			public boolean apply(SingleActivationCondition input) {
				return (input instanceof CalendarActivationCondition);
			}
		});
	}
	public boolean hasLocationCondition(){
		return anyConditionMatches(new Predicate<SingleActivationCondition>() {
			@Override
			public boolean apply(SingleActivationCondition input) {
				return (input instanceof LocationActivationCondition);
			}
		});
	}
	public boolean hasWifiCondition(){
		return anyConditionMatches(new Predicate<SingleActivationCondition>() {
			@Override
			public boolean apply(SingleActivationCondition input) {
				return (input instanceof WifiActivationCondition);
			}
		});
	}

	/**
	 * The removal runs in the group, which receives this profile along with the predicate.
	 */
	public void removeCalendarConditions(Context context){
        getGroupActivationCondition().removeConditions(context, new Predicate<ActivationCondition>() {
				@Override
				public boolean apply(ActivationCondition input) {
					return (input instanceof CalendarActivationCondition);
				}
			}, this);
	}
	public void removeLocationConditions(Context context){
        getGroupActivationCondition().removeConditions(context, new Predicate<ActivationCondition>() {
				@Override
				public boolean apply(ActivationCondition input) {
					return (input instanceof LocationActivationCondition);
				}
			}, this);
	}
	public void removeWifiConditions(Context context){
        getGroupActivationCondition().removeConditions(context, new Predicate<ActivationCondition>() {
				@Override
				public boolean apply(ActivationCondition input) {
					return (input instanceof WifiActivationCondition);
				}
			}, this);
	}

	/**
	 * Limits the single conditions to CONDITION_LIMIT. The predicate counts single conditions in
	 * the order the group offers them and answers true once the count passes the limit. With six
	 * single conditions, the 5th and 6th match. Once the limit is passed, every later condition
	 * offered also matches, whether it is single or not.
	 */
	public void updateSingleConditions(Context context){
		final Object counterLock = new Object();
		final Holder<Integer> counter = new Holder<Integer>(0);
        getGroupActivationCondition().removeConditions(context, new Predicate<ActivationCondition>() {
				@Override
				public boolean apply(ActivationCondition input) {
					synchronized (counterLock){
						if (input instanceof SingleActivationCondition){
							counter.value = counter.value + 1;
						}
						return (counter.value > CONDITION_LIMIT);
					}
				}
			}, this);
	}

	/**
	 * Looks up any condition by unique id in the cached map and returns null for an unknown id.
	 */
	public ActivationCondition getActivationCondition(String conditionId){
        synchronized (lock) {
            return allActivationConditions.get(conditionId);
        }
	}

	@Override
	public boolean equals(Object other){
		// Only the id is compared; the name, settings and conditions are ignored.
		if (other == null || (!(other instanceof Profile))){
			return false;
		}
		Profile profile = (Profile)other;
		if (profile.getId() == null || (!profile.getId().equals(this.getId()))) {
			return false;
		}
		return true;
	}
	@Override
	public int hashCode() {
		if (getId() == null) {
			return super.hashCode();
		}
		return getId().hashCode();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Counts single conditions only, using a copy of the cache.
	 */
	public int getSingleConditionCount(){
		return getSingleConditions().values().size();
	}

	public GroupedActivationCondition getGroupActivationCondition(){
		if (this.activationCondition == null){
			this.activationCondition = new GroupActivationConditionImpl(GroupedActivationCondition.Operator.UNDEFINED);
		}
		return activationCondition;
	}

	public Map<String,SingleActivationCondition> getSingleConditions(){
        synchronized (lock){
            // Returns a copy, so callers can iterate it without holding the lock.
            return new HashMap<String, SingleActivationCondition>(singleActivationConditions);
        }
	}

	public List<ConditionDescriptor> getConditionDescriptors(Context context){
		List<ConditionDescriptor> conditions = new ArrayList<ConditionDescriptor>();
		for (SingleActivationCondition condition : getSingleConditions().values()){
			// Several conditions can share one descriptor, and it is added only once, as judged by
			// the descriptor's equals.
			if (!conditions.contains(condition.getDescriptor(context))){ //Avoid duplicates
				conditions.add(condition.getDescriptor(context));
			}
		}
		return conditions;
	}

	public AudioProfile getOnActiveSetting() {
		return onActiveSetting;
	}

	public AudioProfile getOnInactiveSetting() {
		return onInactiveSetting;
	}

	public ProfilePriority getPriority() {
		if (priority == null){
			priority = ProfilePriority.getDefault();
		}
		return priority;
	}

	public boolean anyConditionMatches(Predicate<SingleActivationCondition> predicate){
		for (SingleActivationCondition condition : getSingleConditions().values()){
			if (predicate.apply(condition)){
				return true;
			}
		}
		return false;
	}

	/**
	 * True once the count reaches CONDITION_LIMIT: 4 conditions give true and 3 give false.
	 */
	public boolean hasMinimumConditions(){
		return getSingleConditionCount() >= CONDITION_LIMIT;
	}

	public boolean isRunnable(){
		return (this.isValid() && this.enabled); //We dont need to check for too many/few conditions for this to be run!
	}
	/**
	 * True only above the limit, for example with 5 conditions.
	 */
	public boolean exceedsConditionLimit(){
		return (getSingleConditionCount() > CONDITION_LIMIT);
	}

	/**
	 * Needs both the same id and the very same object, because Object.equals compares references.
	 */
	public boolean isSameProfile(Profile profile){
		return this.equals(profile) && super.equals(profile);
	}

	/**
	 * The enabled flag and the condition count play no part here.
	 */
	public boolean isValid() {
		return (this.id != null && this.name != null && this.name.length() > 0 && this.onActiveSetting != null && this.onInactiveSetting != null);
	}

	/**
	 * Each condition is refreshed first. initConditions then rebuilds the caches and registers a
	 * listener on the group.
	 */
	public void reloadConditions(Context context){
	    GroupedActivationCondition group = this.getGroupActivationCondition();
	    Map<String,ActivationCondition> conditions = group.getConditionsByUniqueId();
	    for (ActivationCondition condition : conditions.values()){
	        condition.refresh(context);
        }
        initConditions();
	}

	public synchronized void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
