/*
 * Prepares the app after a device restart: it clears the stored last location, runs the app reset,
 * asks for the foreground service to start, and then begins location updates from the shared
 * tracker.
 */
package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.LocationTracker;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.util2.AppReset;

/**
 * Started on device boot.
 * Starts the service.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RollingLog.loadInstance(context).logMessage("Received device boot, will start foreground service",true);
		//Reset the last location info:
		ProfileChecker.clearLastLocation(context);

		AppReset.reset(context);
		//Start the service
		DNDService.startService(context);
		// Logs only that the start was requested; it is written before location updates begin.
		RollingLog.loadInstance(context).logMessage("Foreground service start requested", true);
		//Start tracking location:
		LocationTracker.getSharedInstance(context).startLocationUpdates(context);
	}

}
