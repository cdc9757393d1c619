/*
 * Edits a Bluetooth activation condition through two spinners: one picks the match type, and the
 * other, shown only for the NAMED type, picks a device name from the bonded devices. refreshViews
 * rebuilds the name list and both selections from the current condition. It runs after the view is
 * inflated and again after restoreState, and does nothing until both the root view and the
 * condition exist. Each spinner listener writes the choice into the condition and saves the
 * profile. Creating the view also checks and requests location permissions.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.individual.BluetoothActivationCondition;
import org.calvanix.autodonotdisturb.bluetooth.BluetoothMonitor;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.profiles.Profile;

public class BluetoothConditionFragment extends ActivationConditionFragment<BluetoothActivationCondition> {
	private void refreshViews(){
		if(rootView != null && activationCondition != null) {
			Spinner matchTypeSpinner = rootView.findViewById(R.id.i2);
			BluetoothActivationCondition.BluetoothDeviceMatchType matchType = activationCondition.getMatchType();
			// Spinner positions equal enum ordinals because onCreateView adds the labels in
			// values() order.
			matchTypeSpinner.setSelection(matchType.ordinal());

			LinearLayout deviceNameContainer = rootView.findViewById(R.id.m2);
			deviceNameContainer.setVisibility(matchType.equals(BluetoothActivationCondition.BluetoothDeviceMatchType.NAMED) ? View.VISIBLE : View.GONE);

			Spinner deviceNameSpinner = rootView.findViewById(R.id.k2);
			List<String> names = new ArrayList<>();
			int nameSelected = -1;
			// Starts at -1 and is raised before use, so it always indexes the name just added; a
			// device with no name is added as "", which keeps names and devices aligned. If
			// several devices share the stored name, the last one is selected.
			int deviceIndex = -1;
			for(BluetoothDevice device : BluetoothMonitor.getBondedDevices(getContext())){
				deviceIndex++;
				names.add(device.getName() == null ? "" : device.getName());
				if(names.get(deviceIndex).equals(activationCondition.getDeviceName())) nameSelected = deviceIndex;
			}
			// Keep the stored name selectable even when the device is no longer bonded
			if(nameSelected == -1){
				// A stored name that is not among the bonded devices is appended: with two bonded
				// devices it becomes position 2, and a null name shows as "".
				names.add(activationCondition.getDeviceName() == null ? "" : activationCondition.getDeviceName());
				nameSelected = names.size()-1;
			}
			deviceNameSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
			// A new listener is set on every refresh and reads this call's names list, so a
			// position always maps to the adapter set just above.
			deviceNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Ignores callbacks that arrive while the fragment has no view or no
					// condition.
					if(getView() != null && activationCondition != null){
						activationCondition.setDeviceName(getContext(), names.get(position));
						saveProfile(getContext());
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {

				}
			});
			// Runs after the listener is attached, so it can fire onItemSelected, which writes the
			// same name back and saves the profile.
			deviceNameSpinner.setSelection(nameSelected);
		}
	}

	/**
	 * Set in onCreateView; until then refreshViews does nothing.
	 */
	private View rootView;

	@Override
	public void restoreState(final Bundle savedInstanceState, final Profile profile) {
		super.restoreState(savedInstanceState, profile);
		// Refreshes so the spinners show the condition just looked up; if the view does not exist
		// yet, onCreateView refreshes later.
		refreshViews();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Activity activity = getActivity();

		activity.setTitle(getString(R.string.E7));
		if (activity instanceof MainActivity)
			((MainActivity) activity).showBackArrow();

		rootView = inflater.inflate(R.layout.h0, container, false);

		// Labels follow values() order so that values()[position] in the listener below gives the
		// chosen type.
		List<String> matchTypes = new ArrayList<>();
		for(BluetoothActivationCondition.BluetoothDeviceMatchType matchType : BluetoothActivationCondition.BluetoothDeviceMatchType.values()){
			matchTypes.add(getString(matchType.getStringResourceNum()));
		}
		final Spinner matchTypeSpinner = rootView.findViewById(R.id.i2);
		matchTypeSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, matchTypes));
		matchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if(getView() != null && activationCondition != null){
					activationCondition.setMatchType(getContext(), BluetoothActivationCondition.BluetoothDeviceMatchType.values()[position]);
					// Refreshes before saving so the device name container is shown or hidden for
					// the new type at once.
					refreshViews();
					// onItemSelected can be passed a null view, and then this listener does not
					// save the profile.
					if(view != null)
						saveProfile(view.getContext());
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});

		refreshViews();

		// Runs each time the view is created, not only on first display.
		LocationPermissions.checkAndRequestPermissions(getActivity(), getContext(), true);

		return rootView;
	}
}
