/*
 * Decides whether a profile's Wi-Fi condition holds: the device must be connected, and the
 * reported network name must equal the stored SSID. The connection snapshot is fetched from the
 * ConditionContext under TypedKey.WIFI_STATUS, with a factory that asks WifiUtils for the state
 * and logs the network. The SSID is edited through the fragment opened by promptUser, and setSsid
 * notifies listeners after storing it.
 */
package org.calvanix.autodonotdisturb.activationConditions.individual;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.activationConditions.ConditionContext;
import org.calvanix.autodonotdisturb.activationConditions.ConditionDescriptor;
import org.calvanix.autodonotdisturb.activationConditions.SingleActivationCondition;
import org.calvanix.autodonotdisturb.activationConditions.TypedKey;
import org.calvanix.autodonotdisturb.background.ProfileChecker;
import org.calvanix.autodonotdisturb.logging.RollingLog;
import org.calvanix.autodonotdisturb.wifi.WifiUtils;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.ui.MainActivity;
import org.calvanix.autodonotdisturb.ui.WifiConditionFragment;

public class WifiActivationCondition extends SingleActivationCondition{
    /**
     * Snapshot of connection state and network name kept in the condition context; checkState
     * reads its fields directly.
     */
    public static class WifiStatus{
        private boolean connected;
        private String ssid;

        public WifiStatus(boolean connected, String ssid){
            this.connected = connected;
            this.ssid = ssid;
        }
    }

    /**
     * Gson reads and writes this under the key "wifiSSID", so the Java field can be renamed
     * without affecting saved profiles.
     */
    @SerializedName("wifiSSID")
    private String ssid = "";

    @Override
    public EvaluationResult checkState(final Context context, ConditionContext conditionContext, Profile profile, ProfileChecker.CheckState state) {
        // The factory uses the application context for both WifiUtils calls, not the caller's
        // context.
        WifiStatus status = conditionContext.getOrCompute(TypedKey.WIFI_STATUS, new TypedKey.Factory<WifiStatus>() {
            @Override
            public WifiStatus create() {
                boolean connected = WifiUtils.isConnected(context.getApplicationContext());
                String connectedTo = WifiUtils.getConnectedSsid(context.getApplicationContext());
                RollingLog.loadInstance(context).logMessage("Network connected to: " + connectedTo, true);
                return new WifiStatus(connected, connectedTo);
            }
        });

        // The reported SSID may be wrapped in quotes, so compare both forms
        String desired = getSsid();
        // Every quote character is stripped, not just the outer pair: a stored "Home" matches a
        // reported "\"Home\"". An empty stored SSID matches only a reported name that is empty
        // once quotes are removed.
        boolean satisfied = status.connected && desired != null && (desired.equals(status.ssid) || desired.equals(status.ssid.replaceAll(Pattern.quote("\""), "")));

        return new EvaluationResult(satisfied);
    }

    /**
     * A null, such as one set from an explicit JSON null, is replaced by "" and stored, so callers
     * get a non-null value.
     */
    public String getSsid(){
        if(ssid == null) ssid = "";
        return ssid;
    }

    public void setSsid(Context context, String ssid){
        this.ssid = ssid;
        notifyListeners(context);
    }

    @Override
    public String getTitle(Context context) {
        // When the SSID is empty, the title is filled with the placeholder string instead of the
        // SSID.
        return context.getString(R.string.z1, (getSsid() == null || getSsid().length() < 1) ? context.getString(R.string.A1) : getSsid());
    }

    @Override
    public ConditionDescriptor getDescriptor(Context context) {
        return WifiActivationConditionDescriptor.INSTANCE;
    }

    @Override
    public void promptUser(Profile profile, Activity activity, int repeatCount) {
        // For any other activity type nothing is shown and the condition stays unchanged.
        if(activity instanceof MainActivity){
            WifiConditionFragment fragment = new WifiConditionFragment();
            fragment.setProfile(profile);
            fragment.setActivationCondition(this);
            fragment.setRepeatCount(repeatCount);
            ((MainActivity) activity).showFragment(-1, activity.getString(R.string.g8), fragment, true, false);
        }
    }

    @Override
    public String getSummary(Context context) {
        return (getSsid() == null || getSsid().length() < 1) ? context.getString(R.string.A1) : getSsid();
    }

    @Override
    public double getPriority() {
        return 10;
    }

    @Override
    public void applyToProfile(Context context, Profile profile) {

    }

    @Override
    public void refresh(Context context) {

    }
}
