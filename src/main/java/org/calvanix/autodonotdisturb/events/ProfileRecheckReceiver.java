package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.ProfileChecker;

/**
 * This class acts as a receiver to recheck profiles when requested
 *
 */
public class ProfileRecheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each request produces two checks, one now and one scheduled about 1 s later.
		ProfileChecker.scheduleInexactCheck(context,1000);//Schedule a delayed check
		//Run profile checks now.
		ProfileChecker.runProfileChecksNow(context);
	}

}
