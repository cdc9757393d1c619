/*
 * Home screen that lists every stored profile as a card sorted by name, marks the active one, and
 * shows a timed-silence countdown and a premium banner. refreshUi rebuilds all of this from stored
 * state. It runs when the view is created and again on each ACTION_ACTIVE_PROFILE_CHANGED
 * broadcast, which the receiver gets while registered between resume/start and pause/destroy.
 * While a timed silence is active, a Timer task rewrites the remaining time every second on the UI
 * thread. The task stops when silence ends or the activity is gone, and the timer itself stops on
 * destroy. Tapping a card asks MainActivity to open that profile.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.geofence.AdaptiveGeofencesBGTask;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.rating.RatePromptManager;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.profiles.ActiveProfileManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.util2.DurationFormatter;

public class ProfileListFragment extends Fragment {
    /**
     * Null whenever no receiver is registered. The register and unregister helpers rely on this to
     * keep at most one registration.
     */
    private BroadcastReceiver statusReceiver = null;

    /**
     * Created on the first active silence and reused for later countdowns until onDestroy cancels
     * it.
     */
    private Timer updateTimer;
    /**
     * Non-null while a countdown is scheduled. refreshUi uses it to decide whether to start or
     * stop the countdown.
     */
    private TimerTask updateTask;
    /**
     * The view the countdown task updates, since the task outlives the refreshUi call that
     * scheduled it.
     */
    private View rootView;

    public ProfileListFragment() {

    }

    /**
     * Holds the views of one item_profile card so binding does not look them up again.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameText, statusText, activeIndicator, summaryText;
        ImageView iconView;
        public ProfileViewHolder(View v) {
            super(v);

            card = v.findViewById(R.id.profile_card);
            nameText = v.findViewById(R.id.profile_name);
            statusText = v.findViewById(R.id.profile_status);
            activeIndicator = v.findViewById(R.id.profile_active_indicator);
            summaryText = v.findViewById(R.id.profile_summary);
            iconView = v.findViewById(R.id.profile_icon);
        }
    }
    /**
     * Holds the given list without copying it and renders one card per profile. What a tap does is
     * left to subclasses through onItemClick.
     */
    public static abstract class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {
        List<Profile> profiles;

        public ProfileAdapter(List<Profile> profs) {
            profiles = profs;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_profile, vg, false);
            return new ProfileViewHolder(v);
        }

        /**
         * Deal with alterations of the UI
         * These should then be enforced onto recycled views.
         *
         * @param holder holder for the rendering
         * @param position position number
         */
        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            // Runnable profiles show "enabled" with their priority on the light background. Others
            // show "disabled" on the disabled background, and the status colour follows the same
            // flag.
            Context context = holder.card.getContext();
            Profile profile = profiles.get(position);
            final CardView card = holder.card;

            holder.nameText.setText(profile.getName());
            if (profile.isRunnable()) {
                holder.statusText.setText(
                        context.getString(
                                R.string.profile_status_format,
                                context.getString(R.string.profile_enabled),
                                context.getString(
                                        profile.getPriority().getStringResID()
                                )
                        )
                );
                card.setCardBackgroundColor(
                        context.getResources().getColor(R.color.cardview_light_background)
                );
            } else {
                holder.statusText.setText(context.getString(R.string.profile_disabled));
                card.setCardBackgroundColor(
                        context.getResources().getColor(R.color.disabled_card_background)
                );
            }
            holder.statusText.setTextColor(
                    context.getResources().getColor(
                            profile.isRunnable() ? R.color.status_enabled : R.color.status_disabled
                    )
            );
            holder.summaryText.setText(
                    getProfileSummary(context, profile)
            );

            holder.iconView.setImageResource(R.drawable.ic_profile);

            // The listener is replaced on every bind, so a recycled card always reports the
            // profile it currently shows.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, profile);
                }
            });

            // The profile is compared with equals against the active profile. Only a match shows
            // the indicator.
            Profile activeProfile = ActiveProfileManager.getInstance(context).getActiveProfile();
            if (activeProfile != null && activeProfile.equals(profile)) {
                holder.activeIndicator.setVisibility(View.VISIBLE);
                if (!profile.isRunnable()) {
                    new Thread() {
                        @Override
                        public void run() {
                            // active profile is no longer runnable: re-run the checks
                            ProfileChecker.runChecksInBackground(context);
                            AdaptiveGeofencesBGTask.sendTrigger(context);
                        }
                    }.run();
                }
            } else {
                // Hiding is needed because a recycled holder may still show the indicator from an
                // earlier bind.
                holder.activeIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        //make callback accessible so that extensions can change what happens when an item in this
        // is clicked
        public abstract void onItemClick(View v, Profile profile);

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * Collects the title of each activation condition and joins them with list_separator. For
     * example, titles "Home" and "Work" become profile_summary_format applied to "Home" +
     * separator + "Work". A null profile or one with no conditions gives profile_summary_empty.
     */
    public static String getProfileSummary(Context context, Profile p) {
        //build list of summaries of activation conditions using class methods
        List<String> summaryFragments = new ArrayList<>();

        //generate summaries
        if (p != null) {
            for (
                    ConditionDescriptor ac : p.getConditionDescriptors(context)
                    ) {
                summaryFragments.add(
                        ac.getTitle(context)
                );
            }
        }

        //combine summaries
        String summary = joinNames(context, summaryFragments);

        // joinNames returns null for an empty list, which is why null is checked here.
        if (summary == null || summary.length() < 1) {
            return context.getString(R.string.profile_summary_empty);
        } else {
            return context.getString(R.string.profile_summary_format, summary);
        }
    }

    private void refreshUi(final View view) {
        // Also called from the status receiver, so each broadcast rebuilds the list, adapter and
        // banner from stored state.
        final TimedSilence silence = TimedSilence.loadInstance(getContext());

        boolean isSilenceActive = silence.isActive();

        TextView statusText = view.findViewById(R.id.timed_silence_label);
        statusText.setVisibility(isSilenceActive ? View.VISIBLE : View.GONE);
        updateStatusText(view, silence);

        // Stops the countdown when silence has ended, and starts one when silence is active and
        // none is running. In the other two cases the current state is left as it is.
        if (!isSilenceActive && updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        } else if (isSilenceActive && updateTask == null) {
            if (updateTimer == null) {
                updateTimer = new Timer();
            }
            updateTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateStatusText(rootView, silence);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            // No delay and a 1000 ms period: the text updates at once, then every second.
            updateTimer.schedule(updateTask, 0, 1000);
        }

        RecyclerView recycler = view.findViewById(R.id.profile_list);
        // A new layout manager and adapter are set on every refresh.
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        List<Profile> profiles = ProfileManager.loadInstance(getContext()).getProfiles();
        // Sorts the list from getProfiles in place, case-insensitively by name. Profiles with a
        // null name come first.
        Collections.sort(profiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile lhs, Profile rhs) {
                // Without nulls, names compare case-insensitively, so "alpha" sorts before "Beta".
                // Two null names compare as equal.
                if (lhs.getName() == null || rhs.getName() == null) {
                    return (lhs.getName() == null ? 0 : 1) - (rhs.getName() == null ? 0 : 1);
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        });
        ProfileAdapter pa = new ProfileAdapter(profiles) {
            @Override
            public void onItemClick(View v, Profile profile) {
                FragmentActivity fa = ProfileListFragment.this.getActivity();
                if (fa != null && fa instanceof MainActivity) {
                    ((MainActivity) fa).openProfileFragment(MainActivity.NO_SELECTION_ID, profile);
                }
            }
        };
        recycler.setAdapter(pa);

        View mainBanner = view.findViewById(R.id.premium_banner);
        View alreadyShowingBanner = view.findViewById(R.id.already_showing_banner);

        int profilesSize = profiles.size();
        // banner only for non-premium users with at least three profiles or two enabled ones
        if (profilesSize >= 1 && !MainActivity.isPremiumUser(view.getContext())) {
            // For example, 2 profiles with 1 enabled hides the banner, 2 profiles both enabled
            // shows it, and 3 profiles show it however many are enabled.
            if (profilesSize < 3 && ProfileManager.loadInstance(getContext()).getEnabledProfiles().size() < 2) {
                mainBanner.setVisibility(View.GONE);
                alreadyShowingBanner.setVisibility(View.GONE);
            } else {
                alreadyShowingBanner.setVisibility(View.GONE);
                mainBanner.setVisibility(View.VISIBLE);

                Button showPremiumButton = view.findViewById(R.id.show_premium_button);
                Activity activity = getActivity();
                // Stays empty when the host is not MainActivity.
                String trialLabel = "";
                if (activity != null && activity instanceof MainActivity) {
                    trialLabel = ((MainActivity) activity).getTrialLabel();
                }
                showPremiumButton.setText(trialLabel);
            }
        } else {
            mainBanner.setVisibility(View.GONE);
            alreadyShowingBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Puts list_separator between items and list_separator_last before the final one. For example,
     * [A, B, C] gives A + separator + B + last separator + C, and one item gives just that item.
     * An empty list gives null. A separator is added only once the builder holds text, so leading
     * empty strings add none.
     */
    public static String joinNamesWithAnd(Context c, List<String> fragments) {
        if (fragments.size() < 1) return null;

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<fragments.size(); i++) {
            String fragment = fragments.get(i);
            if (sb.length() > 0) {
                if(i == fragments.size()-1) {
                    sb.append(c.getString(R.string.list_separator_last));
                } else {
                    sb.append(c.getString(R.string.list_separator));
                }
            }
            sb.append(fragment);
        }
        return sb.toString();
    }

    /**
     * Like joinNamesWithAnd, except that list_separator is used before every item after the first,
     * the last one included.
     */
    public static String joinNames(Context context, List<String> fragments) {
        if (fragments.size() < 1) return null;

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<fragments.size(); i++) {
            String fragment = fragments.get(i);
            if (sb.length() > 0) {
                sb.append(context.getString(R.string.list_separator));
            }
            sb.append(fragment);
        }
        return sb.toString();
    }

    /**
     * The receiver refreshes the whole UI on each broadcast, but skips the refresh once the
     * fragment's view has been destroyed.
     */
    private void registerStatusReceiver() {
        Activity act = getActivity();
        // Acts only when getActivity() is non-null and no receiver is held, so repeated calls register at
        // most one.
        if (act != null && statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    View v = getView();
                    if (v == null) {
                        return; // view already destroyed
                    }
                    refreshUi(v);
                }
            };
            // Registered on the activity, so it must be unregistered on the activity too, which
            // unregisterStatusReceiver does.
            act.registerReceiver(statusReceiver, new IntentFilter(ActiveProfileManager.ACTION_ACTIVE_PROFILE_CHANGED));
        }
    }
    private void unregisterStatusReceiver() {
        Activity act = getActivity();
        // A no-op when getActivity() returns null or nothing is registered.
        if (act != null) {
            if (statusReceiver != null) {
                act.unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Activity act = getActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).setCheckedNavigationItem(R.id.home);
            act.setTitle(getString(R.string.profiles_title));
            ((MainActivity) act).showDrawerToggle();
        }

        final View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        // Stored before refreshUi runs, so a countdown task scheduled there already has a view to
        // update.
        rootView = view;

        //run the ProfileChecker
        new Thread() {
            @Override
            public void run() {
                ProfileChecker.runChecksInBackground(getContext());
            }
        }.run();

        // Called after the profile checks have been started above, so the list reflects the result
        // of that call.
        refreshUi(view);

        registerStatusReceiver();

        if (act != null && act instanceof MainActivity) {
            RatePromptManager r = RatePromptManager.loadInstance(act);
            // The interstitial is tried only when no rating prompt was shown.
            if (!r.maybeShowRating(act, act)) {
                ((MainActivity) act).maybeShowInterstitialAd();
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered here as well, in case onPause did not run.
        unregisterStatusReceiver();

        if (updateTimer != null) {
            // Cancelling the Timer also discards any countdown task it had scheduled.
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused no broadcast refreshes the UI. onResume registers the receiver again.
        unregisterStatusReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dropping any held receiver before registering leaves exactly one fresh receiver.
        unregisterStatusReceiver();
        registerStatusReceiver();

        Activity act = getActivity();
        if (act != null && act instanceof MainActivity) {
            ((MainActivity) act).maybeShowInterstitialAd();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because of the null check in registerStatusReceiver, this adds nothing when a receiver
        // is already held.
        registerStatusReceiver();
    }

    /**
     * Writes the remaining silence time, or the inactive text, into timed_silence_status under the
     * given root. When getActivity() returns null, a scheduled countdown task is cancelled.
     */
    private void updateStatusText(View root, TimedSilence silence) {
        if (getActivity() == null) {
            if (updateTask != null) {
                updateTask.cancel();
                updateTask = null;
                return;
            }
        }

        // Returns without writing when the layout lacks the status view.
        TextView statusTextView = root.findViewById(R.id.timed_silence_status);

        boolean isSilenceActive = silence.isActive();

        if (statusTextView == null) {
            return;
        }

        if (!isSilenceActive) {
            statusTextView.setText(getString(R.string.timed_silence_inactive));
        } else {
            // The remaining time from getRemainingMs is formatted by DurationFormatter and placed
            // into the timed_silence_remaining text.
            statusTextView.setText(getString(R.string.timed_silence_remaining, DurationFormatter.format(silence.getRemainingMs(), true, true, true)));
        }
    }
}
