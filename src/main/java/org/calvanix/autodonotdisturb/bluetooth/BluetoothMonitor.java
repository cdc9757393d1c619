package org.calvanix.autodonotdisturb.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calvanix.autodonotdisturb.background.DNDService;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;

/**
 * <p>This is a bluetooth monitor class. BluetoothAdapter provided by android does not support getting currently connected devices,
 * but some profiles do, so this class helps manage that.</p>
 *
 * <p>We use a static instance to prevent being registered multiple times.</p>
 */
public class BluetoothMonitor implements BluetoothProfile.ServiceListener
{
	/**
	 * Guarded by lock. disconnectAll resets it to null, so the next getInstance builds a new
	 * monitor and requests fresh proxies.
	 */
	private static BluetoothMonitor instance;
	private static final Object lock = new Object();

	/**
	 * Get the instance, initialises if not done already.
	 * @param context Any context
	 * @return Instance
	 */
	public static BluetoothMonitor getInstance ( Context context )
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new BluetoothMonitor(context);
			}
		}
		return instance;
	}

	/**
	 * HashMap of all the connected profiles for fast easy access.
	 */
	private Map<Integer, BluetoothProfile> profiles = new HashMap<>();

	private Context context;

	/**
	 * Set by disconnectAll; a proxy that connects afterwards is closed at once.
	 */
	private boolean closed = false;

	/**
	 * Each profile proxy is requested in its own try block, so a failure for HEADSET does not stop
	 * A2DP. Proxies arrive later through onServiceConnected, so profiles starts empty.
	 */
	private BluetoothMonitor( Context context )
	{
		this.context = context;

		try
		{
			BluetoothManager manager = getBluetoothManager (context);
			manager.getAdapter().getProfileProxy( context , this , BluetoothProfile.HEADSET );
		}
		catch (Exception e) { e.printStackTrace(); }

		try
		{
			BluetoothManager manager = getBluetoothManager (context);
			manager.getAdapter().getProfileProxy( context , this , BluetoothProfile.A2DP);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Requires the BLUETOOTH_CONNECT permission, returns an empty set without it.
	 * @param context Any context
	 * @return A set of all known devices (not necessarily connected at this point in time)
	 */
	public static Set<BluetoothDevice> getBondedDevices ( Context context )
	{
		try
		{
			// Without BLUETOOTH_CONNECT this returns an empty set, the same result as any
			// exception. Callers cannot tell "no devices" from "no access".
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
			{
				RollingLog.loadInstance(context).logMessage("Failed to list known bluetooth devices, no permission" , false);
				return new HashSet<>();
			}
			BluetoothManager manager = getBluetoothManager (context);
			return manager.getAdapter().getBondedDevices();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new HashSet<>();
		}
	}

	private static BluetoothManager getBluetoothManager(Context context)
	{
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * Gets a list of connected or connecting devices over GATT, GATT server and the monitored profiles.
	 * Requires the BLUETOOTH_CONNECT permission. If it is not granted, returns an empty list.
	 *
	 * @param context Any context
	 * @return A list of connected bluetooth devices
	 */
	public synchronized List<BluetoothDevice> getConnectedDevices( Context context )
	{
		List<BluetoothDevice> devices = new ArrayList<>();

		// If there is no Bluetooth service, an empty list is returned.
		if (getBluetoothManager (context) == null) return devices;

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
		{
			RollingLog.loadInstance(context).logMessage("Failed to check connected bluetooth devices, no permission" , false);
			return new ArrayList<>();
		}

		try
		{
			// GATT and GATT server are queried separately so a failure in one keeps the other's
			// results. Connecting devices count as well as connected ones. Nothing removes a
			// device that shows up in more than one source.
			List<BluetoothDevice> gattDevices = getBluetoothManager (context)
					.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, new int[]{
							BluetoothProfile.STATE_CONNECTED,
							BluetoothProfile.STATE_CONNECTING
					});
			devices.addAll(gattDevices);
		}
		catch (Exception e) { e.printStackTrace(); }

		try
		{
			List<BluetoothDevice> gattServerDevices = getBluetoothManager (context)
					.getDevicesMatchingConnectionStates(BluetoothProfile.GATT_SERVER, new int[]{
							BluetoothProfile.STATE_CONNECTED,
							BluetoothProfile.STATE_CONNECTING
					});
			devices.addAll(gattServerDevices);
		}
		catch (Exception e) { e.printStackTrace(); }

		// Only proxies that have connected so far contribute. Right after construction this loop
		// adds nothing.
		for (BluetoothProfile p : profiles.values())
		{
			List<BluetoothDevice> profileDevices = p.getConnectedDevices();
			devices.addAll(profileDevices);
		}
		return devices;
	}

	/**
	 * Call when no longer being monitored.
	 */
	public synchronized void disconnectAll(Context context)
	{
		// A failure closing one proxy does not stop the remaining ones from being closed.
		synchronized (lock)
		{
			for (Map.Entry<Integer, BluetoothProfile> entry : new HashMap<>(profiles).entrySet())
			{
				try
				{
					getBluetoothManager(context)
							.getAdapter()
							.closeProfileProxy(entry.getKey(), entry.getValue());
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			profiles.clear();
			closed = true;
			instance = null;
		}
	}

	@Override
	public synchronized void onServiceConnected ( int profile , BluetoothProfile proxy )
	{
		if (closed)
		{
			try { getBluetoothManager(context).getAdapter().closeProfileProxy(profile, proxy); }
			catch (Exception e) { e.printStackTrace(); }
			return;
		}
		// Keyed by profile id, so a new proxy for the same profile replaces the old one.
		profiles.put( profile , proxy );
		// Schedules a profile check 1000 ms later, so it runs after this proxy's connected devices
		// become available.
		ProfileChecker.scheduleCheckAfter( DNDService.getServiceOrContext(context), 1000L);
	}

	@Override
	public synchronized void onServiceDisconnected ( int profile )
	{
		profiles.remove( profile );
	}
}
