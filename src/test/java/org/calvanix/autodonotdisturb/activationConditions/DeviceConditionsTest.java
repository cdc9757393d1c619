/*
 * Checks the Wi-Fi, Bluetooth, charging and car-mode conditions against device state set through
 * Robolectric shadows. Each test starts from a reset app and a fresh MainActivity. It then either
 * walks a condition's editor by selecting spinner items or builds conditions from their
 * descriptors. Finally it changes a shadowed system service and asks TestSupport.checkMatches
 * whether the profile matches. The idleMain calls between spinner selections let the editor's
 * posted work run before the next widget is used.
 */
package org.calvanix.autodonotdisturb.activationConditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.TestSupport;
import org.calvanix.autodonotdisturb.activationConditions.individual.BluetoothActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.CarUIModeActivationConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.DeviceChargingConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.individual.WifiActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.individual.BluetoothActivationCondition.BluetoothDeviceMatchType;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.wifi.WifiUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceConditionsTest
{
    /**
     * Started anew before every test; all system services are taken from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp( RuntimeEnvironment.getApplication() );
        activity = TestSupport.startMain();
    }

    /**
     * Installs a WifiInfo with this SSID and supplicant state as the WifiManager's current
     * connection, replacing any earlier one.
     */
    private void connectWifi( String ssid, SupplicantState state )
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf( info ).setSSID( ssid );
        shadowOf( info ).setSupplicantState( state );
        shadowOf( (WifiManager) activity.getSystemService( Context.WIFI_SERVICE ) ).setConnectionInfo( info );
    }

    @Test
    public void wifiConditionMatchesWhileConnectedToTheChosenNetwork()
    {
        ScanResult home = new ScanResult(), office = new ScanResult();
        home.SSID = "Home";
        office.SSID = "Office";
        // Office is listed before Home in the scan results.
        shadowOf( (WifiManager) activity.getSystemService( Context.WIFI_SERVICE ) ).setScanResults( Arrays.asList( office, home ) );
        WifiActivationCondition condition = new WifiActivationCondition();
        Profile profile = TestSupport.newProfile( activity, condition );

        condition.promptUser( profile, activity, 0 );
        TestSupport.idleMain();
        ( (Spinner) activity.findViewById( R.id.wifiSsidSpinner ) ).setSelection( 1 );
        TestSupport.idleMain();

        connectWifi( "Office", SupplicantState.COMPLETED );
        assertTrue( TestSupport.checkMatches( activity, profile ) );
        connectWifi( "Home", SupplicantState.COMPLETED );
        assertFalse( TestSupport.checkMatches( activity, profile ) );
        // The right SSID is not enough: a state other than COMPLETED does not count as connected.
        connectWifi( "Office", SupplicantState.DISCONNECTED );
        assertFalse( TestSupport.checkMatches( activity, profile ) );
        connectWifi( "Office", SupplicantState.COMPLETED ); // reported as "\"Office\"", as a device does
        // The list comes back without the quotes and without naming Office twice, although it
        // appears both as the connection and in the scan.
        assertEquals( Arrays.asList( "Office", "Home" ), WifiUtils.getAvailableSsids( activity ) ); // the connected one first
    }

    /**
     * Gets the adapter's device for this MAC address and sets its name through the shadow; a null
     * name leaves it unnamed.
     */
    private static BluetoothDevice device( String address, String name )
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( address );
        shadowOf( device ).setName( name );
        return device;
    }

    private void connect( BluetoothDevice device )
    {
        // Reports the device as connected on the GATT profile; devices added earlier stay
        // connected.
        shadowOf( (BluetoothManager) activity.getSystemService( Context.BLUETOOTH_SERVICE ) )
                .addDevice( BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device );
    }

    @Test
    public void bluetoothConditionMatchesWhileAChosenPairedDeviceIsConnected()
    {
        // Lets the condition read bonded devices and their names.
        shadowOf( activity.getApplication() ).grantPermissions( Manifest.permission.BLUETOOTH_CONNECT );
        BluetoothDevice headset = device( "00:11:22:33:44:01", "Headset" );
        BluetoothDevice car = device( "00:11:22:33:44:02", "Car kit" );
        BluetoothDevice nameless = device( "00:11:22:33:44:03", null ); // its name not known now
        // The LinkedHashSet keeps the order headset, car kit, nameless.
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setBondedDevices( new LinkedHashSet<>( Arrays.asList( headset, car, nameless ) ) );
        BluetoothActivationCondition condition = new BluetoothActivationCondition();
        Profile profile = TestSupport.newProfile( activity, condition );

        condition.promptUser( profile, activity, 0 );
        TestSupport.idleMain();
        ( (Spinner) activity.findViewById( R.id.i2 ) ).setSelection( BluetoothDeviceMatchType.NAMED.ordinal() );
        TestSupport.idleMain();
        ( (Spinner) activity.findViewById( R.id.k2 ) ).setSelection( 1 );
        TestSupport.idleMain();

        connect( headset );
        assertFalse( TestSupport.checkMatches( activity, profile ) );
        connect( car );
        // The headset stays connected; one chosen device among several connected is enough.
        assertTrue( TestSupport.checkMatches( activity, profile ) );
    }

    @Test
    public void chargingAndCarModeConditionsMatchOnThoseStates()
    {
        Profile profile = TestSupport.newProfile( activity, DeviceChargingConditionDescriptor.INSTANCE.createCondition( activity ),
                CarUIModeActivationConditionDescriptor.INSTANCE.createCondition( activity ) );
        // OR: charging or car mode alone makes the profile match.
        profile.getGroupActivationCondition().setOperator( activity, GroupedActivationCondition.Operator.OR );
        // Stored so the checked profile carries the OR operator.
        ProfileManager.loadInstance( activity ).saveProfile( profile, activity );
        UiModeManager uiMode = (UiModeManager) activity.getSystemService( Context.UI_MODE_SERVICE );

        // FULL counts as charging, not only CHARGING.
        charging( BatteryManager.BATTERY_STATUS_FULL );
        assertTrue( TestSupport.checkMatches( activity, profile ) );
        charging( BatteryManager.BATTERY_STATUS_DISCHARGING );
        assertFalse( TestSupport.checkMatches( activity, profile ) );
        // Car mode alone, while discharging, is enough under OR.
        shadowOf( uiMode ).setCurrentModeType( Configuration.UI_MODE_TYPE_CAR );
        assertTrue( TestSupport.checkMatches( activity, profile ) );
    }

    private void charging( int status )
    {
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED still receives this status,
        // as on a real device.
        activity.sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED ).putExtra( BatteryManager.EXTRA_STATUS, status ) );
    }
}
