/*
 * Reads Wi-Fi state through the platform WifiManager: the current connection state and network
 * name, whether saved networks can be read, and a deduplicated, sorted list of network names with
 * the connected one first. Each method fetches the manager from the application context on every
 * call and keeps no state.
 */
package org.calvanix.autodonotdisturb.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiUtils {

    /**
     * With no connection info, the state is reported as FAILED.
     */
    public static NetworkInfo.DetailedState getDetailedState(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
        }
        return NetworkInfo.DetailedState.FAILED;
    }

    /**
     * Setup states such as authenticating or obtaining an address count as connected, along with
     * CONNECTED itself.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo.DetailedState state = getDetailedState(context);
        return state == NetworkInfo.DetailedState.CONNECTED
                || state == NetworkInfo.DetailedState.CONNECTING
                || state == NetworkInfo.DetailedState.AUTHENTICATING
                || state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK
                || state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                || state == NetworkInfo.DetailedState.OBTAINING_IPADDR;
    }

    /**
     * True when the list could be read, even if it is empty. An exception or a null list gives
     * false.
     */
    public static boolean hasConfiguredNetworks(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurations = null;
        try {
            configurations = wifiManager.getConfiguredNetworks();
        } catch (Exception e) {
            configurations = null;
            e.printStackTrace();
        }
        return (configurations != null);
    }

    public static String getConnectedSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        }
        return null;
    }

    public static List<String> getAvailableSsids(Context context) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Deduplication uses contains, so it is case-sensitive, while the placeholder name is
        // filtered ignoring case.
        List<String> ssids = new ArrayList<String>(); //Unique list only

        // Newer versions list the scanned networks, older ones the saved configurations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<ScanResult> results = wifiManager.getScanResults();
            // A null result is treated as no networks.
            if (results == null) {
                results = new ArrayList<>();
            }
            for (ScanResult result : results) {
                String ssid = result.SSID;
                if (ssid != null && !ssid.equalsIgnoreCase("<unknown ssid>") && !ssids.contains(ssid)) {
                    ssids.add(ssid);
                }
            }
        } else {

            // An exception while reading saved networks is treated as an empty list.
            List<WifiConfiguration> configurations = null;
            try {
                configurations = wifiManager.getConfiguredNetworks();
            } catch (Exception e) {
                configurations = null;
                e.printStackTrace();
            }
            if (configurations == null) {
                configurations = new ArrayList<>();
            }
            for (WifiConfiguration config : configurations) {
                String ssid = config.SSID;
                if (ssid != null && !ssid.equalsIgnoreCase("<unknown ssid>") && !ssids.contains(ssid)) {
                    ssids.add(ssid);
                }
            }
        }

        String currentSsid = getConnectedSsid(context);
        // Scan names come without the quotes that the connection info puts around a UTF-8 name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && currentSsid != null && currentSsid.length() > 1 && currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
            // A quoted value such as "Home", seven characters with the quotes, becomes the four
            // characters Home, which matches the scan entry.
            currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
        }
        // The placeholder name counts as no connection, so no entry is moved to the front.
        final String preferred = (currentSsid == null || currentSsid.equalsIgnoreCase("<unknown ssid>")) ? null : currentSsid;

        // Puts the connected name first and sorts the rest alphabetically ignoring case. With
        // beta, Alpha and home, and home connected, the result is home, Alpha, beta. The list
        // holds no exact duplicates, so the two arguments never both equal the connected name.
        Collections.sort(ssids, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 != null && preferred != null && s1.equals(preferred)) {
                    return -1;
                }
                if (s2 != null && preferred != null && s2.equals(preferred)) {
                    return 1;
                }
                return s1.compareToIgnoreCase(s2);
            }
        });
        // Returns a read-only view, and changing it throws UnsupportedOperationException.
        return Collections.unmodifiableList(ssids);
    }

}
