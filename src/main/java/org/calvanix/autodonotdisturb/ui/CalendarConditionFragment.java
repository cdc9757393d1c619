/*
 * Edits a calendar activation condition whose settings live in the NotificationFilter returned by
 * getCalendarPeriod. onCreateView wires a match mode spinner, lead and grace time fields in
 * minutes, a pattern field with regex and case options, a busy checkbox and a calendar chooser.
 * Each listener writes straight into the filter and saves the profile. ensureCalendarCondition
 * creates a default filter when none exists, and most listeners call it first so they never work
 * on a null filter. Two match modes are limited to premium users. Some controls are filled after
 * their listeners are attached, so those starting values are written back and saved.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.individual.CalendarActivationCondition;
import org.calvanix.autodonotdisturb.calendar.CalendarQuery;
import org.calvanix.autodonotdisturb.util2.MissingPermissionException;
import org.calvanix.autodonotdisturb.time.NotificationFilter;

public class CalendarConditionFragment extends ActivationConditionFragment<CalendarActivationCondition> {
	/**
	 * Creates a filter with an empty pattern only when the condition exists and has none; an
	 * existing filter is never replaced.
	 */
	private void ensureCalendarCondition(){
		if(activationCondition != null) {
			if (activationCondition.getCalendarPeriod() == null)
				activationCondition.setCalendarPeriod(getContext(), new NotificationFilter("", false, true, false, false, 0, 0, false, false, null));
		}
	}

	/**
	 * Used for mode 0, which sets matchAll, so the pattern options do not apply there.
	 */
	private void hideCalendarOptions(final View rootView){
		final LinearLayout calSelectContainer = rootView.findViewById(R.id.j1);
		calSelectContainer.setVisibility(View.GONE);
	}

	private void showCalendarOptions(final View rootView){
		final LinearLayout calSelectContainer = rootView.findViewById(R.id.j1);
		calSelectContainer.setVisibility(View.VISIBLE);

		// The container is shown even without a condition; only the mode label is skipped.
		if(activationCondition == null) return;

		ensureCalendarCondition();

		NotificationFilter period = activationCondition.getCalendarPeriod();

		// The two flags choose one of four labels: complete and desc gives F5, complete only gives
		// X5, desc only gives E5, and neither gives T5.
		String type = (period.isCompleteMatch() ? (period.isDescMatch() ? getString(R.string.F5) : getString(R.string.X5)) :
				(period.isDescMatch() ? getString(R.string.E5) : getString(R.string.T5)));

		final TextView matchTypeText = calSelectContainer.findViewById(R.id.l1);
		matchTypeText.setText(type);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Called before any control is filled from activationCondition.
		restoreProfile(savedInstanceState);
		final Activity activity = getActivity();
		activity.setTitle(getString(R.string.Y5));
		if(activity instanceof MainActivity)
			((MainActivity)activity).showBackArrow();

		final View rootView = inflater.inflate(R.layout.i0, container, false);

		final Spinner calSelectSpinner = rootView.findViewById(R.id.h1);
		// The order of these options sets the positions the listener handles: 0 match all, 1 and 2
		// pattern match without and with complete match, 3 and 4 the same with desc match.
		List<String> calSelectOptions = new ArrayList<>();
		calSelectOptions.add(getString(R.string.B5));
		calSelectOptions.add(getString(R.string.D5));
		calSelectOptions.add(getString(R.string.I5));
		calSelectOptions.add(getString(R.string.G5));
		calSelectOptions.add(getString(R.string.H5));
		ArrayAdapter<String> calSelectTypeAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, calSelectOptions);
		calSelectSpinner.setAdapter(calSelectTypeAdapter);
		calSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// Each pattern mode sets descMatch, matchAll and completeMatch together, so
				// switching modes never leaves flags from the previous mode.
				switch(position){
					case 1:
						if(activationCondition != null){
							ensureCalendarCondition();
							activationCondition.getCalendarPeriod().setDescMatch(false);
							activationCondition.getCalendarPeriod().setMatchAll(false);
							activationCondition.getCalendarPeriod().setCompleteMatch(false);
							saveProfile(getContext());
						}
						showCalendarOptions(rootView);
						break;
					case 2:
						if(activationCondition != null){
							ensureCalendarCondition();
							activationCondition.getCalendarPeriod().setDescMatch(false);
							activationCondition.getCalendarPeriod().setMatchAll(false);
							activationCondition.getCalendarPeriod().setCompleteMatch(true);
							saveProfile(getContext());
						}
						showCalendarOptions(rootView);
						break;
					case 3:
						// For a non-premium user the dialog is shown and the spinner goes back to
						// 0, which normally fires this listener again with position 0 and sets
						// match all.
						if (MainActivity.isPremiumUser(getContext())) {
							if(activationCondition != null){
								ensureCalendarCondition();
								activationCondition.getCalendarPeriod().setDescMatch(true);
								activationCondition.getCalendarPeriod().setMatchAll(false);
								activationCondition.getCalendarPeriod().setCompleteMatch(false);
								saveProfile(getContext());
							}
							showCalendarOptions(rootView);
						}else{
							if(activity instanceof MainActivity){
								((MainActivity)activity).showPremiumRequiredDialog();
							}
							calSelectSpinner.setSelection(0);
						}
						break;
					case 4:
						if (MainActivity.isPremiumUser(getContext())) {
							if(activationCondition != null){
								ensureCalendarCondition();

								activationCondition.getCalendarPeriod().setDescMatch(true);
								activationCondition.getCalendarPeriod().setMatchAll(false);
								activationCondition.getCalendarPeriod().setCompleteMatch(true);
								saveProfile(getContext());
							}
							showCalendarOptions(rootView);
						} else {
							if(activity instanceof MainActivity){
								((MainActivity)activity).showPremiumRequiredDialog();
							}
							calSelectSpinner.setSelection(0);
						}
						break;
					case 0:
						if(activationCondition != null){
							ensureCalendarCondition();

							// Only matchAll changes; desc and complete keep their old values and
							// are set again when another mode is chosen.
							activationCondition.getCalendarPeriod().setMatchAll(true);
							saveProfile(getContext());
						}
						hideCalendarOptions(rootView);
						break;
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {

			}
		});

		final EditText leadTime = rootView.findViewById(R.id.d1);
		final EditText graceTime = rootView.findViewById(R.id.a1);
		leadTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String str = s.toString();
				double leadMinutes;
				try{
					// Minutes may have a fraction; empty or non-numeric text clears the field and
					// counts as 0.
					leadMinutes = Double.parseDouble(str);
				}catch(NumberFormatException e){
					s.clear();
					s.append("");
					leadMinutes = 0;
				}

				// The filter exists here because ensureCalendarCondition runs below before these
				// fields are first filled.
				if(activationCondition != null){
					// Converts minutes to milliseconds: 1.5 gives 90000.
					activationCondition.getCalendarPeriod().setLeadTimeMS((long)(leadMinutes*60000.0));
					saveProfile(getContext());
				}
			}
		});
		graceTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String str = s.toString();
				double graceMinutes;
				try{
					// Same parsing and minutes-to-milliseconds rule as the lead time field, so 2.5
					// minutes is stored as 150000 ms.
					graceMinutes = Double.parseDouble(str);
				}catch(NumberFormatException e){
					s.clear();
					s.append("");
					graceMinutes = 0;
				}

				if(activationCondition != null) {
					activationCondition.getCalendarPeriod().setGraceTimeMS((long)(graceMinutes*60000.0));
					saveProfile(getContext());
				}
			}
		});

		if(activationCondition != null) {
			ensureCalendarCondition();

			// Shown in minutes with any fraction kept: 90000 ms shows as 1.5. Setting the text fires
			// the watcher above, which stores the same value back.
			leadTime.setText(BigDecimal.valueOf(activationCondition.getCalendarPeriod().getLeadTimeMS() / 60000.0).stripTrailingZeros().toPlainString());
			graceTime.setText(BigDecimal.valueOf(activationCondition.getCalendarPeriod().getGraceTimeMS() / 60000.0).stripTrailingZeros().toPlainString());

			// Rebuilds the spinner position from the flags with matchAll checked first, e.g. desc
			// true and complete false gives 3. The listener is already attached, so this can fire
			// it, and for positions 3 and 4 the premium check runs again.
			if (activationCondition.getCalendarPeriod().isMatchAll()) {
				calSelectSpinner.setSelection(0);
				hideCalendarOptions(rootView);
			} else if (activationCondition.getCalendarPeriod().isDescMatch()) {
				if (activationCondition.getCalendarPeriod().isCompleteMatch()) {
					calSelectSpinner.setSelection(4);
					showCalendarOptions(rootView);
				}else{
					calSelectSpinner.setSelection(3);
					showCalendarOptions(rootView);
				}
			} else if (activationCondition.getCalendarPeriod().isCompleteMatch()) {
				calSelectSpinner.setSelection(2);
				showCalendarOptions(rootView);
			} else {
				calSelectSpinner.setSelection(1);
				showCalendarOptions(rootView);
			}
		}

		final EditText patternEditText = rootView.findViewById(R.id.k1);
		// Filled before the watcher is attached, so loading the stored pattern does not save the
		// profile.
		if(activationCondition != null && activationCondition.getCalendarPeriod() != null && activationCondition.getCalendarPeriod().getPattern() != null)
			patternEditText.setText(activationCondition.getCalendarPeriod().getPattern());
		patternEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				String str = s.toString();

				if(activationCondition != null) {
					ensureCalendarCondition();
					activationCondition.getCalendarPeriod().setPattern(str);
					saveProfile(getContext());
				}
			}
		});

		final CheckBox regexCheck = rootView.findViewById(R.id.n4);
		final CheckBox caseSensitivity = rootView.findViewById(R.id.m4);
		// Both checkboxes are set before their listeners are attached, so loading them does not
		// write back.
		if(activationCondition != null)
			regexCheck.setChecked(activationCondition.getCalendarPeriod().isRegex());
		regexCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				if(activationCondition != null) {
					ensureCalendarCondition();
					activationCondition.getCalendarPeriod().setRegex(isChecked);
					saveProfile(getContext());

				}

			}
		});
		if(activationCondition != null)
			caseSensitivity.setChecked(activationCondition.getCalendarPeriod().isCaseSensitive());
		caseSensitivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				if(activationCondition != null) {
					ensureCalendarCondition();
					activationCondition.getCalendarPeriod().setCaseSensitive(isChecked);
				}
				saveProfile(getContext());
			}
		});

		final CheckBox busyCheck = rootView.findViewById(R.id.l4);
		// Set before its listener is attached, like the two checkboxes above.
		if(activationCondition != null)
			busyCheck.setChecked(activationCondition.getCalendarPeriod().isRequireBusy());
		busyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
				if(activationCondition != null) {
					ensureCalendarCondition();
					activationCondition.getCalendarPeriod().setRequireBusy(isChecked);
					saveProfile(getContext());
				}
			}
		});

		// Stays 0, the "any calendar" entry, unless a specific calendar is required and stored.
		int calSelected = 0;
		final Spinner calendarSpinner = rootView.findViewById(R.id.Z0);
		final List<String> calendarOptions = new ArrayList<>();
		calendarOptions.add(getString(R.string.A5));
		List<CalendarActivationCondition.CalendarNameAndID> calendars = new ArrayList<>();
		try {
			calendars.addAll(CalendarQuery.listCalendars(getContext()));
		} catch (MissingPermissionException e) {
			// Without calendar permission the list stays empty.
		}
		// calendarOptions is one ahead of calendars because of the leading A5 entry, so calendars
		// index i is spinner position i + 1.
		for(CalendarActivationCondition.CalendarNameAndID calendar : calendars)
			calendarOptions.add(calendar.getName());
		if(activationCondition != null && activationCondition.getCalendarPeriod() != null && activationCondition.getCalendarPeriod().isRequireSpecificCalendar() && activationCondition.getCalendarPeriod().getCalendar() != null) {
			// A stored calendar that is no longer listed is appended to both lists so it stays
			// selectable; with three listed calendars it becomes index 3, spinner position 4. The
			// check uses equals on CalendarNameAndID.
			if (!calendars.contains(activationCondition.getCalendarPeriod().getCalendar())) {
				calendars.add(activationCondition.getCalendarPeriod().getCalendar());
				calendarOptions.add(activationCondition.getCalendarPeriod().getCalendar().getName());
			}
			// Position 0 is the "any calendar" option
			calSelected = calendars.indexOf(activationCondition.getCalendarPeriod().getCalendar()) + 1;
		}
		final ArrayAdapter<String> calendarAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, calendarOptions);
		calendarSpinner.setAdapter(calendarAdapter);
		calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				if(activationCondition != null) {
					ensureCalendarCondition();

					if (position == 0) {
						activationCondition.getCalendarPeriod().setRequireSpecificCalendar(false);
						activationCondition.getCalendarPeriod().setCalendar(null);
					} else {
						// The bounds check ignores positions that have no entry in calendars.
						int calNum = position - 1;
						if (calNum < calendars.size()) {
							CalendarActivationCondition.CalendarNameAndID cal = calendars.get(calNum);
							activationCondition.getCalendarPeriod().setRequireSpecificCalendar(true);
							activationCondition.getCalendarPeriod().setCalendar(cal);
						}
					}
					saveProfile(getContext());
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {

			}
		});
		// Set after the listener is attached, so the stored calendar can be written back and the
		// profile saved.
		calendarSpinner.setSelection(calSelected);

		return rootView;
	}
}
