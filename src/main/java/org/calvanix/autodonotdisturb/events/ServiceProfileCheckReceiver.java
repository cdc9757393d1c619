package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;

/**
 * Schedules a profile check shortly and runs one immediately.
 */
public class ServiceProfileCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//Check profiles in 1 second:
		ProfileChecker.scheduleCheckAfter(DNDService.getServiceOrContext(context), 1000);
		// Both checks run: this immediate one, and the scheduled one about 1 s later.
		ProfileChecker.runProfileChecksNow(context);
	}

}
