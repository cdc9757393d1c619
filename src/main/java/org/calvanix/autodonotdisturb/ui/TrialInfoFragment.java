/*
 * Shows the trial and purchase screen. When hosted by MainActivity it selects the premium
 * navigation item, sets the title and drawer toggle, and fills the purchase buttons with price
 * labels from that activity. ProfileStore decides which parts appear: the start button hides once
 * a purchase or an active trial exists, and the remaining trial days show only while a trial is
 * active.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.premium.ProfileStore;

import java.util.concurrent.TimeUnit;

public class TrialInfoFragment extends Fragment {

    public static final String WILDCARD = "*";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        boolean isMainActivity = activity instanceof MainActivity;
        if (isMainActivity) {
            ((MainActivity) activity).setCheckedNavigationItem(R.id.premium);
            activity.setTitle(getString(R.string.trial_info_title));
            ((MainActivity) activity).showDrawerToggle();
        }
        View root = inflater.inflate(R.layout.fragment_trial_info, container, false);

        TextView trialInfo = (TextView) root.findViewById(R.id.trial_info_text);
        Button startNow = (Button) root.findViewById(R.id.start_now_button);
        ProfileStore store = ProfileStore.getInstance(activity);
        if (ProfileStore.getInstance(activity).hasPurchased(activity) || store.isTrialActive(activity))
            startNow.setVisibility(View.GONE);
        if (!store.isTrialActive(activity)) trialInfo.setVisibility(View.GONE);
        else {
            long trialMillis = store.getTrial(activity).getTimeLeft();
            // TimeUnit conversion truncates to whole days, so 1.9 days of milliseconds gives 1.
            // Math.floor then leaves that whole number unchanged.
            long left = TimeUnit.DAYS.convert(trialMillis, TimeUnit.MILLISECONDS);
            trialInfo.setText(activity.getString(R.string.trial_days_left, (int) Math.floor(left)));
        }

        Button onetime = (Button) root.findViewById(R.id.lifetime_button);
        if(isMainActivity) {
            onetime.setText(((MainActivity)activity).getLifetimePriceLabel());
        }
        Button subscription = (Button) root.findViewById(R.id.subscription_button);
        if(isMainActivity){
            subscription.setText(((MainActivity)activity).getSubscriptionPriceLabel());
        }
        Button oneyear = (Button) root.findViewById(R.id.annual_button);
        if(isMainActivity){
            oneyear.setText(((MainActivity)activity).getAnnualPriceLabel());
            // With a MainActivity host, the annual button gets its label but is then hidden; under
            // any other host it stays visible with its layout text.
            oneyear.setVisibility(View.GONE);
        }
        return root;
    }
}
