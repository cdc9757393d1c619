/*
 * Shows one tip string picked at random from a fixed list, and picks another each time the next
 * button is tapped.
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

import java.util.Random;

import org.calvanix.autodonotdisturb.R;

public class RandomTipFragment extends Fragment {
	private TextView tipText;
	private Integer[] tipIds = new Integer[] {
			R.string.r3,
			R.string.s3,
			R.string.t3,
			R.string.u3,
			R.string.v3,
			R.string.w3,
			R.string.x3,
			R.string.y3,
	};
	/**
	 * Resource ID of the tip last shown; -1 until the first one is shown.
	 */
	private int lastTipId = -1;
	private Random random = new Random();

	/**
	 * Avoids showing the same tip twice in a row by stepping to the next entry and wrapping at the
	 * end. With eight tips, a repeat at index 7 becomes index 0. Only a tip identical to the one
	 * just shown is avoided.
	 */
	public void showRandomTip(){
		int nextIndex = random.nextInt(tipIds.length);
		int nextId = tipIds[nextIndex];
		if (nextId == lastTipId){
			nextId = tipIds[(nextIndex+1) >= tipIds.length ? 0 : nextIndex+1];
		}
		lastTipId = nextId;

		tipText.setText(getString(nextId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setCheckedNavigationItem(R.id.premium);
			activity.setTitle(getString(R.string.u8));
			((MainActivity) activity).showDrawerToggle();
		}

		View view = inflater.inflate(R.layout.s0, container, false);
		tipText = view.findViewById(R.id.E5);
		showRandomTip();

		Button nextButton = view.findViewById(R.id.i5);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRandomTip();
			}
		});

		return view;
	}
}
