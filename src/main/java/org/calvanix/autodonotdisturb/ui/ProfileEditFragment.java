/*
 * Builds the screen for editing one profile. On creation it restores a profile from saved state;
 * if none with an id is present, it creates, stores and shows a new enabled profile with default
 * settings. Each control writes its change straight into the shared profile field and saves it.
 * When the host is MainActivity, the title and navigation menu are refreshed after changes. The
 * enabled switch asks checkProfileLimit before saving, and onResume re-reads the same profile so
 * the summary and switch show changes made while another screen was shown.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.util2.ConfigException;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.profiles.ProfilePriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProfileEditFragment extends ProfileFragment {

    /**
     * Formats the screen title with the profile name, using the default profile name string
     * whenever the name is null or empty.
     */
    public static String buildTitle(Context context, String profileName){
        return context.getString(R.string.profile_title_format, (profileName == null || profileName.length() < 1) ? context.getString(R.string.default_profile_name) : profileName);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        restoreProfile(savedInstanceState);
        // A missing profile or id means nothing was restored, so a new profile is built and stored
        // before any view is set up.
        if(profile == null || profile.getId() == null) {
            // pick an id that no stored profile uses yet
            String id = UUID.randomUUID().toString();
            while (ProfileManager.loadInstance(inflater.getContext()).getProfile(id) != null) id = UUID.randomUUID().toString();
            this.profile = new Profile(id);
            profile.setPriority(ProfilePriority.getDefault());
            profile.setEnabled(true);
            DndMode defaultSetting = DndMode.getDefault();
            AudioProfile onActiveSetting = new AudioProfile(RingerMode.VIBRATE, defaultSetting);
            AudioProfile onInactiveSetting = new AudioProfile(RingerMode.REVERT, DndMode.REVERT);
            // The default name is set before the first save, so the stored profile and the
            // refreshed navigation menu show a readable name.
            profile.setName(getString(R.string.default_profile_name));
            profile.setOnActiveSetting(onActiveSetting);
            profile.setOnInactiveSetting(onInactiveSetting);
            // Saving here puts the new profile into the ProfileManager before
            // refreshNavigationMenu runs, so the menu can list it.
            saveProfile(getContext());
            Activity activity = getActivity();
            if(activity instanceof MainActivity){
                try {
                    ((MainActivity) activity).refreshNavigationMenu();
                } catch (ConfigException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the name in memory makes the name computed below empty. The title then
            // falls back to the default name and the text field starts blank, while the stored
            // copy keeps the default name.
            profile.setName("");
        }
        // The application context is captured for the listeners below, which use it for saving and
        // string lookups after this method returns.
        final Context appContext = inflater.getContext().getApplicationContext();
        final View root = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        final EditText nameText = root.findViewById(R.id.profile_name_text);
        final String name = (ProfileEditFragment.this.profile == null || ProfileEditFragment.this.profile.getName() == null) ? "" : ProfileEditFragment.this.profile.getName();
        Activity activity = getActivity();
        activity.setTitle(buildTitle(appContext, name));
        if(activity instanceof MainActivity)
            ((MainActivity)activity).showBackArrow();
        nameText.setText(name);
        // With a blank field, the in-memory name goes back to the default, so a later save from
        // another control never stores an empty name.
        if(name.length() < 1) ProfileEditFragment.this.profile.setName(getString(R.string.default_profile_name));
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                final String newName = s.toString();
                // An empty name is neither saved nor shown in the title, so clearing the field
                // leaves the last non-empty name stored.
                if(newName.length() < 1) return;
                if(ProfileEditFragment.this.profile != null) {
                    ProfileEditFragment.this.profile.setName(newName);
                    ProfileEditFragment.this.saveProfile(appContext);
                }
                Activity activity = getActivity();
                activity.setTitle(buildTitle(appContext, newName));
                if(activity instanceof MainActivity){
                    try {
                        ((MainActivity) activity).refreshNavigationMenu();
                    } catch (ConfigException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        {
            Switch activeSwitch = root.findViewById(R.id.profile_active_switch);
            // The switch state is set before its listener is attached, so this initial setChecked
            // does not trigger a save.
            updateSwitchState(root);
            // This shows or hides the limit text and may disable this profile in memory; the
            // boolean result is not needed here.
            checkProfileLimit(root);
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (ProfileEditFragment.this.profile == null) return;
                    // Turning the switch on while over the limit shows the premium dialog and
                    // forces the value to false. The profile is then saved disabled, and
                    // updateSwitchState flips the switch back off, which re-enters this listener
                    // once with false.
                    if (isChecked && checkProfileLimit(root)) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof MainActivity) {
                            final MainActivity main = (MainActivity) activity;
                            main.showPremiumRequiredDialog(getContext().getString(R.string.profile_limit_message, main.getMonthlyPrice()));
                        }
                        isChecked = false;
                    }
                    ProfileEditFragment.this.profile.setEnabled(isChecked);
                    ProfileEditFragment.this.saveProfile(getContext());
                    updateSwitchState(root);
                    Activity act = getActivity();
                    if (act instanceof MainActivity) {
                        try {
                            ((MainActivity) act).refreshNavigationMenu();
                        } catch (ConfigException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        final Spinner prioritySpinner = root.findViewById(R.id.priority_spinner);
        // Spinner positions follow the order of ProfilePriority.values(). The map turns a selected
        // position back into its priority, so position 0 is the first constant.
        List<String> priorities = new ArrayList<>();
        final Map<Integer, ProfilePriority> prioritiesMap = new HashMap<>();
        int i = 0;
        for(ProfilePriority priority : ProfilePriority.values()){
            priorities.add(inflater.getContext().getString(priority.getStringResID()));
            prioritiesMap.put(i, priority);
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, priorities);
        prioritySpinner.setAdapter(adapter);
        if(profile != null) {
            ProfilePriority priority = profile.getPriority();
            if(priority == null) priority = ProfilePriority.getDefault();
            // This looks for the map entry holding the profile's priority, using the default when
            // the priority is null; if no entry matches, index stays -1 and the spinner keeps its
            // initial selection.
            int index = -1;
            for(Map.Entry<Integer, ProfilePriority> v : prioritiesMap.entrySet()){
                ProfilePriority p = v.getValue();
                if(p != null && p.equals(priority)) index = v.getKey();
            }
            if(index >= 0)
                prioritySpinner.setSelection(index);
        }

        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(ProfileEditFragment.this.profile == null) return;
                ProfilePriority priority = prioritiesMap.get(position);
                // A position with no mapped priority leaves the priority unchanged, but the
                // profile is still saved.
                if(priority != null) ProfileEditFragment.this.profile.setPriority(priority);
                ProfileEditFragment.this.saveProfile(appContext);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        Button deleteButton = root.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion only happens after the user confirms the dialog. The positive button
                // removes the profile by id, refreshes the menu and returns to the home fragment,
                // and the negative button just closes the dialog.
                new AlertDialog.Builder(inflater.getContext()).setTitle(R.string.delete_profile_title).setMessage(R.string.delete_profile_message).setIcon(R.drawable.ic_dialog_delete).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ProfileEditFragment.this.profile == null)
                            return;
                        ProfileManager.loadInstance(appContext).removeProfile(getContext(), ProfileEditFragment.this.profile.getId());
                        Activity activity = getActivity();
                        if(activity instanceof MainActivity){
                            try {
                                ((MainActivity) activity).refreshNavigationMenu();
                            } catch (ConfigException e) {
                                e.printStackTrace();
                            }
                            ((MainActivity)activity).showHomeFragment();
                        }
                    }
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });

        final LinearLayout editAppsCard = root.findViewById(R.id.edit_apps_card);
        editAppsCard.setClickable(true);
        editAppsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening this card hands the profile and the current activity to the profile's
                // group activation condition, which shows its own prompt.
                profile.getGroupActivationCondition().promptUser(profile, getActivity(), -1);
            }
        });
        {
            final LinearLayout autoEnable = root.findViewById(R.id.auto_enable_card);
            autoEnable.setClickable(true);
            autoEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        // Both cards open an EntranceEditorFragment on the same profile object.
                        // The auto-enable card passes true to setModifyingEntrance, while the
                        // auto-disable card below passes false.
                        EntranceEditorFragment fragment = new EntranceEditorFragment();
                        fragment.setProfile(ProfileEditFragment.this.profile);
                        fragment.setModifyingEntrance(true);
                        ((MainActivity) activity).showFragment(-1, appContext.getString(R.string.entrance_editor_title), fragment, true, false);
                    }
                }
            });

            TextView autoEnableSelect = root.findViewById(R.id.auto_enable_text);
            // describeEntry is called with true for the enable text and false for the disable
            // text, matching the flag each card passes to the editor.
            autoEnableSelect.setText(EntranceEditorFragment.describeEntry(appContext, profile, true));

            TextView autoDisableSelect = root.findViewById(R.id.auto_disable_text);
            autoDisableSelect.setText(EntranceEditorFragment.describeEntry(appContext, profile, false));

            final LinearLayout autoDisable = root.findViewById(R.id.auto_disable_card);
            autoDisable.setClickable(true);
            autoDisable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        EntranceEditorFragment fragment = new EntranceEditorFragment();
                        fragment.setProfile(ProfileEditFragment.this.profile);
                        fragment.setModifyingEntrance(false);
                        ((MainActivity) activity).showFragment(-1, appContext.getString(R.string.entrance_editor_title), fragment, true, false);
                    }
                }
            });
        }
            updateSummary(root);
            return root;
        }

    /**
     * The switch reflects isRunnable rather than the enabled flag alone, and its label is the
     * enabled or disabled string to match.
     */
    public void updateSwitchState(View root){
        final Switch activeSwitch = root.findViewById(R.id.profile_active_switch);
        boolean on = (profile != null && profile.isRunnable());
        activeSwitch.setChecked(on);
        String status = getString(on ? R.string.profile_enabled : R.string.profile_disabled);
        activeSwitch.setText(status);
    }

    /**
     * Returns true only for a non-premium user who is over the limit, and shows the limit text in
     * that case; otherwise it hides the text and returns false.
     */
    public boolean checkProfileLimit(View root){
        TextView text = (TextView) root.findViewById(R.id.profile_limit_text);
        if(!MainActivity.isPremiumUser(root.getContext())){
            List<Profile> profiles = ProfileManager.loadInstance(getContext()).getEnabledProfiles();
            // non-premium: more than two enabled or more than three stored profiles exceed the limit
            boolean over = profiles.size() > 2 || (profiles.size() >= 2 && !profile.isRunnable()) || ProfileManager.loadInstance(getContext()).getProfiles().size() > 3;
            if(over) {
                text.setVisibility(View.VISIBLE);
                // If this profile sits at index 2 or later in the enabled list, it is past the
                // first two and is disabled in memory only; the caller's save persists it.
                if(profile != null && profiles.indexOf(profile) >= 2){
                    profile.setEnabled(false);
                }
                return true;
            }else{
                text.setVisibility(View.GONE);
            }
        }else{
            text.setVisibility(View.GONE);
        }
        return false;
    }

    public void updateSummary(View root){
        ((TextView)root.findViewById(R.id.profile_summary_text)).setText(ProfileListFragment.getProfileSummary(root.getContext(), profile) + ". " + root.getContext().getString(R.string.profile_summary_suffix));
    }

    @Override
    public void onResume() {
        // getView is non-null here because onCreateView has returned. Both refreshes pick up
        // changes made to the shared profile while another fragment was in front.
        super.onResume();
        updateSummary(getView());
        updateSwitchState(getView());
    }
}
