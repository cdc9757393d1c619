/*
 * Reacts to a battery status broadcast by logging it, queuing a profile check 2000 ms out, and
 * then running a check at once.
 */
package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;

public class BatteryStatusChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//When battery status changes, recheck profiles
		RollingLog.loadInstance(context).logMessage("Received battery status change event",true);
		//Check profiles after delay (2 sec)
		ProfileChecker.scheduleCheckAfter(DNDService.getServiceOrContext(context), 2000);
		// The delayed check is queued first, so a second check still follows about two seconds
		// after this immediate one.
		ProfileChecker.runProfileChecksNow(context);
	}

}
