/*
 * Screen for starting, stopping and sizing a timed do-not-disturb pause held in a TimedSilence
 * instance. Each tap on a length button changes the stored duration and redraws. Start and stop
 * toggle the pause and rerun profile checks in the background. A Timer ticks every second and
 * posts refreshCountdown to the UI thread, which swaps between the running and idle layouts
 * through updateState when the pause state changes. Users without premium who start again too soon
 * after a toggle see a dialog instead of a new pause.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.silence.SilenceSetting;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.util2.DurationFormatter;

public class PauseFragment extends Fragment {
	/**
	 * 30 minutes in milliseconds. For users without premium it is the minimum time since the last
	 * toggle before another pause may start, and the basis of the wait shown in the dialog.
	 */
	public static long defaultPauseDuration = 1800000L;

	private View rootView;

	private TimedSilence pauseManager;
	private RelativeLayout activeLayout;
	private RelativeLayout pausedLayout;

	private TextView countdownText;

	private Timer refreshTimer;
	private TimerTask refreshTask;
	private boolean navigatedFromProfile = false;
	/**
	 * Records which layout updateState last showed, so refreshCountdown redraws only when the
	 * pause has started or ended since then.
	 */
	private boolean lastStateUnpaused = false;

	/**
	 * Each button adds diff to the stored pause length in place, then redraws the label and
	 * countdown. Example: a length of 10 minutes minus 30 minutes gives -20 minutes, which is
	 * raised to the 5-minute floor.
	 */
	private View.OnClickListener makeAdjustListener(final long diff){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SilenceSetting setting = pauseManager.getSetting();
				long current = setting.getDurationMs();

				long newLength = current + diff;

				// Keep the pause length between 5 minutes and 99 hours
				if (newLength < 300000L){
					newLength = 300000L;
				}

				if (newLength > 356400000L){
					newLength = 356400000L;
				}
				setting.setDurationMs(newLength);
				updateState(rootView);
				refreshCountdown();
			}
		};
	}

	public void setNavigatedFromProfile(boolean navigatedFromProfile) {
		this.navigatedFromProfile = navigatedFromProfile;
	}

	public void showPauseActiveDialog(){
		// Minutes left to wait, rounded up. Example: 10 minutes after a toggle, 1800000 - 600000 =
		// 1200000 ms gives 20, while 1200001 ms would give 21. A negative value means the wait is
		// over, and no dialog is shown.
		long timeSinceLastPause = defaultPauseDuration - pauseManager.getTimeSinceToggle();
		if (timeSinceLastPause < 0) return;

		long timeSinceMinutes = (long) Math.ceil(timeSinceLastPause / (60d * 1000));

		// The message is filled with the minutes left and the main activity's monthly price. The
		// positive button opens the premium page; the negative one only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.T6));
		builder.setIcon(R.drawable.cap_o1);
		builder.setMessage(getString(R.string.d6, "" + timeSinceMinutes, ((MainActivity) getActivity()).getMonthlyPrice()));
		builder.setPositiveButton(R.string.S6, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivity) {
					((MainActivity) activity).openPremiumPage();
				}
			}
		});
		builder.setNegativeButton(R.string.R6, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	/**
	 * Called every second from the timer. When no pause is running, it redraws only if the paused
	 * layout is still showing. When a pause is running, it swaps layouts first if needed, then
	 * writes the remaining time.
	 */
	public void refreshCountdown(){
		if (!pauseManager.isActive()){
			if (!lastStateUnpaused) {
				updateState(rootView);
			}
			return;
		}

		if (lastStateUnpaused) {
			updateState(rootView);
		}

		long ms = pauseManager.getRemainingMs();
		String label = DurationFormatter.format(ms, true, true, true);
		countdownText.setText(label);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();

		if (activity instanceof MainActivity) {
			((MainActivity) activity).setCheckedNavigationItem(R.id.pauseDND);
			activity.setTitle(getString(R.string.y8));
			if (navigatedFromProfile){
				((MainActivity) activity).showBackArrow();
			}else {
				((MainActivity) activity).showDrawerToggle();
			}
		}

		View view = inflater.inflate(R.layout.u0, container, false);
		activeLayout = view.findViewById(R.id.u8);
		pausedLayout = view.findViewById(R.id.s8);
		pauseManager = TimedSilence.loadInstance(getContext());


		// Both entrance rows open the same editor with no profile. The flag chooses whether it
		// edits muting during or after the entrance, matching the two summaries set below.
		LinearLayout muteDuringEntrance = view.findViewById(R.id.g3);
		muteDuringEntrance.setClickable(true);
		muteDuringEntrance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivity) {
					EntranceEditorFragment editor = new EntranceEditorFragment();
					editor.setProfile(null);
					editor.setModifyingEntrance(true);
					((MainActivity) activity).showFragment(-1, getString(R.string.v7), editor, true, false);
				}
			}
		});

		TextView muteDuringEntranceDesc = view.findViewById(R.id.f3);
		muteDuringEntranceDesc.setText(EntranceEditorFragment.describeEntry(getContext(), null, true));
		TextView muteAfterEntranceDesc = view.findViewById(R.id.c3);
		muteAfterEntranceDesc.setText(EntranceEditorFragment.describeEntry(getContext(), null, false));

		LinearLayout muteAfterEntrance = view.findViewById(R.id.d3);
		muteAfterEntrance.setClickable(true);
		muteAfterEntrance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainActivity) {
					EntranceEditorFragment editor = new EntranceEditorFragment();
					editor.setProfile(null);
					editor.setModifyingEntrance(false);
					((MainActivity) activity).showFragment(-1, getString(R.string.v7), editor, true, false);
				}
			}
		});

		// Two sets of four buttons, each mapped to the same steps: minus 30, minus 5, plus 5 and
		// plus 30 minutes.
		view.findViewById(R.id.n8).setOnClickListener(makeAdjustListener(-1800000L));
		view.findViewById(R.id.o8).setOnClickListener(makeAdjustListener(-300000L));

		view.findViewById(R.id.j8).setOnClickListener(makeAdjustListener(300000L));
		view.findViewById(R.id.i8).setOnClickListener(makeAdjustListener(1800000L));

		view.findViewById(R.id.p8).setOnClickListener(makeAdjustListener(-1800000L));
		view.findViewById(R.id.q8).setOnClickListener(makeAdjustListener(-300000L));

		view.findViewById(R.id.m8).setOnClickListener(makeAdjustListener(300000L));
		view.findViewById(R.id.l8).setOnClickListener(makeAdjustListener(1800000L));

		View pauseButton = view.findViewById(R.id.h8);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without premium, a tap within defaultPauseDuration of the last toggle shows the
				// wait dialog. Otherwise the pause starts, notifyToggled is called, the screen is
				// redrawn and profile checks run in the background to apply the new state.
				if (!MainActivity.isPremiumUser(getContext()) && pauseManager.getTimeSinceToggle() < defaultPauseDuration){
					showPauseActiveDialog();
				} else {
					pauseManager.start(getContext());
					pauseManager.notifyToggled(getContext());
					updateState(rootView);
					refreshCountdown();
					ProfileChecker.runChecksInBackground(getContext());
				}
			}
		});


		// Stopping skips the premium check. It disables the pause, notifies the toggle, redraws
		// the screen and reruns the profile checks.
		view.findViewById(R.id.t8).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseManager.disable();
				pauseManager.notifyToggled(getContext());
				updateState(rootView);
				ProfileChecker.runChecksInBackground(getContext());
			}
		});

		// Looked up before the timer starts because each tick writes to it. The first tick is
		// scheduled with no delay and then repeats every second on the timer's own thread.
		countdownText = view.findViewById(R.id.r8);
		refreshTimer = new Timer();
		refreshTask = new RefreshTask();
		final long delay = 1000;
		refreshTimer.schedule(refreshTask, 0, delay);

		rootView = view;
		updateState(view);
		return view;
	}

	/**
	 * Shows the paused layout and its title while a pause runs, and the other layout otherwise. It
	 * also refreshes the pause-length label from the stored setting in both cases.
	 */
	public void updateState(View view){
		SilenceSetting setting = pauseManager.getSetting();

		MainActivity ma = null;
		if (getActivity() instanceof MainActivity) {
			ma = (MainActivity) getActivity();
		}

		if (pauseManager.isActive()){
			pausedLayout.setVisibility(View.VISIBLE);
			activeLayout.setVisibility(View.GONE);

			if (ma != null){
				ma.setTitle(getString(R.string.o6));
			}
			lastStateUnpaused = false;
		} else {
			pausedLayout.setVisibility(View.GONE);
			activeLayout.setVisibility(View.VISIBLE);

			if (ma != null){
				ma.setTitle(getString(R.string.n6));
			}
			lastStateUnpaused = true;
		}

		TextView pauseTimeLabel = view.findViewById(R.id.v8);
		pauseTimeLabel.setText(DurationFormatter.format(setting.getDurationMs(), true, true, false));


	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the ticks once the fragment is destroyed.
		if (refreshTimer != null){
			refreshTimer.cancel();
		}
	}



	/**
	 * Cancels its own timer once getActivity() returns null, so no further refresh is posted.
	 */
	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			final Activity activity = getActivity();
			if (activity == null){
				if (refreshTimer != null){
					refreshTimer.cancel();
				}
				return;
			}

			// Timer ticks run off the main thread, so the view update is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshCountdown();
				}
			});
		}
	}
}
