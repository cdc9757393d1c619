/*
 * Reacts to a Bluetooth device broadcast by checking profiles three ways: at once, through a check
 * queued 1500 ms out, and from a separate thread after it sleeps 1500 ms.
 */
package org.calvanix.autodonotdisturb.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;

public class BluetoothDeviceListener extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		RollingLog.loadInstance(context).logMessage("Detected bluetooth device change, checking profiles in 1.5 sec...",true);
		//Delay check by 1.5 seconds
		ProfileChecker.scheduleCheckAfter(DNDService.getServiceOrContext(context), 1500);
		ProfileChecker.runProfileChecksNow(context);

		//Update again after another 1.5 sec
		new Thread(new Runnable() {

			@Override
			public void run() {
                try {
                    // The sleep runs on its own thread, so onReceive returns without waiting for
                    // it.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the stack trace is printed and the check below
                    // still runs, only sooner.
                    e.printStackTrace();
                }
				ProfileChecker.runProfileChecksNow(context);
            }
        }).start();
    }
	
}
