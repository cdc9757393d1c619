/*
 * Reacts to a calendar change broadcast by logging it, queuing an inexact profile check 20000 ms
 * out, and checking profiles at once.
 */
package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;

public class CalendarChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RollingLog.getInstance(context).logMessage("Received calendar update broadcast, re-checking profiles in 20s", true);
		// Receives the plain context rather than the result of DNDService.getServiceOrContext.
		ProfileChecker.scheduleInexactCheck(context,20000);
		ProfileChecker.runProfileChecksNow(context);
	}

}
