/*
 * Lets the user pick the Wi-Fi network name that a Wi-Fi activation condition matches.
 * onCreateView inflates the layout and keeps it in rootView, and setupWifiView shows notes and
 * requests location permissions. populateSsidSpinner then fills a spinner with the available names
 * plus the stored one, writes the chosen name into the condition and saves the profile.
 * restoreState repopulates the spinner so that it reflects a profile restored after the view
 * exists.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.wifi.WifiUtils;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;

public class WifiConditionFragment extends ActivationConditionFragment<WifiActivationCondition> {

    /**
     * Kept so that populateSsidSpinner can find the spinner when called from restoreState; it is
     * null until onCreateView runs.
     */
    private View rootView;

    private void setupWifiView(View rootView) {
        // The area note is shown only on Android 10 (API 29) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView areaNote = rootView.findViewById(R.id.wifiAreaNote);
            areaNote.setVisibility(View.VISIBLE);
        }
        Activity activity = getActivity();
        // Permissions are requested every time the view is set up, and the location note is shown
        // whatever the outcome.
        LocationPermissions.checkAndRequestPermissions(activity, activity, true);
        LinearLayout locationNote = rootView.findViewById(R.id.wifiLocationNote);
        locationNote.setVisibility(LinearLayout.VISIBLE);

        TextView warningText = rootView.findViewById(R.id.wifiListWarning);
        // The warning is shown only when WifiUtils reports no configured networks.
        if(!WifiUtils.hasConfiguredNetworks(getContext())) {
            warningText.setVisibility(LinearLayout.VISIBLE);
        } else {
            warningText.setVisibility(LinearLayout.GONE);
        }
        this.populateSsidSpinner();
    }

    private void populateSsidSpinner() {
        // Returns early when called from restoreState before a view exists.
        if(this.rootView == null) {
            return;
        }
        Spinner ssidSpinner = this.rootView.findViewById(R.id.wifiSsidSpinner);
        // Maps each spinner position to the SSID it stands for. The placeholder row added for an
        // empty list gets no entry, so choosing it writes nothing.
        final Map<Integer, String> ssidMap = new HashMap<>();
        int prevSelectedPosition = -1;
        WifiActivationCondition activationCondition = this.getActivationCondition();
        String storedSsid;
        if(activationCondition == null) {
            // An empty stored name never matches a scanned name and is not appended below.
            storedSsid = "";
        } else {
            storedSsid = activationCondition.getSsid();
        }
        int position = 0;

        List<String> ssids = WifiUtils.getAvailableSsids(this.getContext());
        List<String> ssidDisplay = new ArrayList<>();
        for(String ssid : ssids) {
            // Double quotes are stripped, so a name reported with surrounding quotes, such as
            // "Home", is shown and compared as Home.
            String dispSsid = ssid.replaceAll(Pattern.quote("\""), "");
            ssidDisplay.add(dispSsid);
            ssidMap.put(position, dispSsid);
            if (dispSsid.equals(storedSsid)) {
                prevSelectedPosition = position;
            }
            position++;
        }
        // A stored SSID that is not currently reported is appended at the end and selected, so the
        // saved choice stays visible. With two scanned names, for example, it lands at position 2.
        if(storedSsid != null && storedSsid.length() > 0 && !ssidDisplay.contains(storedSsid)) {
            ssidDisplay.add(storedSsid);
            ssidMap.put(position, storedSsid);
            prevSelectedPosition = position;
        }
        // With no names at all, a single placeholder row is shown.
        if(ssidDisplay.size() < 1) {
            ssidDisplay.add(this.getString(R.string.stawns1));
        }

        ArrayAdapter<String> ssidSpinnerAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, ssidDisplay);

        ssidSpinner.setAdapter(ssidSpinnerAdapter);
        // With no match, the spinner keeps its default selection.
        if(prevSelectedPosition >= 0) {
            ssidSpinner.setSelection(prevSelectedPosition);
        }

        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections are ignored until a profile is loaded.
                if (profile == null) {
                    return;
                }
                String ssid = ssidMap.get(position);
                if (ssid == null) {
                    return;
                }
                WifiActivationCondition activationCondition = getActivationCondition();
                if (activationCondition != null) {
                    activationCondition.setSsid(getContext(), ssid);
                }
                saveProfile(getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sync the condition with the spinner's initial selection.
        String ssid = ssidMap.get(ssidSpinner.getSelectedItemPosition());
        // If the displayed selection differs from the stored name, the stored name is overwritten
        // and saved, so storage and spinner agree. A placeholder selection maps to null and
        // changes nothing.
        if(ssid != null && activationCondition != null) {
            if(activationCondition.getSsid() == null || !activationCondition.getSsid().equals(ssid)) {
                activationCondition.setSsid(getContext(), ssid);
                saveProfile(getContext());
            }
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState, Profile profile) {
        // The parent restores the profile and condition first, so the repopulated spinner reflects
        // them.
        super.restoreState(savedInstanceState, profile);
        this.populateSsidSpinner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        activity.setTitle(this.getString(R.string.wifi_condition_title));

        if(activity instanceof MainActivity) {
            ((MainActivity) activity).showBackArrow();
        }

        // Stored in the field before setup because populateSsidSpinner reads rootView rather than
        // taking a parameter.
        this.rootView = inflater.inflate(R.layout.fragment_activation_condition_wifi, container, false);
        this.setupWifiView(this.rootView);

        return this.rootView;
    }
}
