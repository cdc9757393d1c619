/*
 * Builds the app's settings screen and wires up its actions. onCreate applies the stored language,
 * sets the activity title and, inside MainActivity, its header, then loads the preference XML and
 * attaches listeners. Notification options refresh the service notification on API 26 and up,
 * clearing profiles asks for confirmation first, the log entry opens the application log, and the
 * privacy entry opens the policy. onPause restores the default language.
 */
package org.calvanix.autodonotdisturb.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.language.LanguageSettings;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.ui.ApplicationLogFragment;
import org.calvanix.autodonotdisturb.ui.MainActivity;

public class SettingsFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		// Runs before super.onCreate and before any string or preference resource below is loaded,
		// so those are read after the language is applied.
		LanguageSettings.applyStoredLanguage(getActivity(), LanguageSettings.languageKey);
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		activity.setTitle(getString(R.string.n5));
		// The header is changed only when the host is MainActivity; in another activity only the
		// title is set.
		if(activity instanceof MainActivity)
		{
			MainActivity mainactivity = (MainActivity) activity;
			mainactivity.setHeaderLayout(R.layout.cap_q4);
			mainactivity.refreshHeader();
		}

		// The keys looked up below must exist in this XML, because findPreference returns null for
		// a key it cannot find.
		addPreferencesFromResource(R.xml.a);

		// Below API 26 these three options get no listener, so changing them does not refresh the
		// notification from here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CheckBoxPreference notificationsEnabled = findPreference("settings_notificationsEnabled");
			notificationsEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					DNDService.refreshNotification(getContext());
					// Returning true lets the preference keep the new value; returning false would
					// reject the change.
					return true;
				}
			});
			CheckBoxPreference toastInsteadOfNotification = findPreference("settings_toastInsteadOfNotification");
			toastInsteadOfNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					DNDService.refreshNotification(getContext());
					return true;
				}
			});
			Preference style = findPreference("settings_notificationStyle");
			style.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					DNDService.refreshNotification(getContext());
					return true;
				}
			});
		}

		Preference clearProfiles = findPreference("settings_clearprofiles");
		clearProfiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Nothing is deleted until the user confirms; No just closes the dialog.
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.Z4)
						.setMessage(R.string.C4)
						.setIcon(R.drawable.cap_z1)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick ( DialogInterface dialog, int whichButton )
							{
								ProfileManager.loadInstance(getContext()).removeAllProfiles(getContext());
								// Checks are rerun at once after every profile is removed, and
								// then a second dialog reports the result.
								ProfileChecker.runChecksInBackground(getContext());
								new AlertDialog.Builder(getContext())
										.setTitle(R.string.X4)
										.setMessage(R.string.W4)
										.setIcon(R.drawable.z1)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												//do nothing
											}})
										.show();
							}})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//do nothing
							}
						}).show();

				// True marks the click as handled.
				return true;
			}
		});

		Preference viewlog = findPreference("settings_viewlog");
		viewlog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Activity activity = getActivity();

				// Outside MainActivity the click does nothing, but it is still reported as
				// handled.
				if(activity instanceof MainActivity)
				{
					MainActivity mainactivity = (MainActivity) activity;

					// One fragment instance serves both dialog buttons; the detailed button sets
					// its flag before the fragment is shown.
					final ApplicationLogFragment logFragment = new ApplicationLogFragment();

					// Reads the developer-options flag, which defaults to 0 when unset; only a
					// positive value offers the detailed-log choice.
					if(Settings.Secure.getInt(getContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0)
					{
						//Dev mode, give some customisation options for logs and such
						final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle("Select log type");
						alertDialogBuilder.setMessage("Would you like to view the more detailed log since you have developer options enabled on this device and look like you might want to?");
						alertDialogBuilder.setPositiveButton("Detailed Log", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								logFragment.setShowDetails(true);
								mainactivity.showFragment(-1, "Application Log", logFragment, true, false);
							}
						});
						alertDialogBuilder.setNegativeButton("Normal Log", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								mainactivity.showFragment(-1, "Application Log", logFragment, true, false);
							}
						});
						alertDialogBuilder.show();
					}
					else
					{
						// Without developer options, the normal log opens directly.
						mainactivity.showFragment(-1, "Application Log", logFragment, true, false);
					}
				}

				return true;
			}
		});

		Preference privacy = findPreference("settings_privacypolicy");
		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				PrivacyConsentManager.openPrivacyPolicy(getActivity());
				return true;
			}
		});
	}

	@Override
	public void onPause ()
	{
		// Called before super.onPause, mirroring onCreate, where the language is applied before
		// super.onCreate.
		LanguageSettings.applyStoredLanguageDefault(getActivity(), LanguageSettings.languageKey, true);
		super.onPause();
	}

	/**
	 * Empty; all setup for this screen is done in onCreate.
	 */
	@Override
	public void onCreatePreferences ( Bundle savedInstanceState, String rootKey )
	{

	}


}
