/*
 * Asks the user either to set up location permissions or to drop the profile conditions that need
 * them. When fine location is granted but not every location permission, the title and body
 * change. Setup requests the permissions and closes. Cancel removes location and Wi-Fi conditions
 * from every stored profile, saving each profile it changes, then closes. A link opens the privacy
 * policy.
 */
package org.calvanix.autodonotdisturb.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.profiles.ProfileManager;

public class SensitivePermsRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cap_h);

        boolean hasFine = LocationPermissions.hasFineLocationPermission(getApplicationContext());
        boolean hasBackground = LocationPermissions.hasAllLocationPermissions(getApplicationContext());
        if(hasFine && !hasBackground){ //Fine location already granted, but not all location permissions. Need to update the text on this activity
            TextView title = findViewById(R.id.O6);
            TextView mainBody = findViewById(R.id.I6);
            title.setText(R.string.z4);
            mainBody.setText(R.string.y4);
        }

        Button setup = findViewById(R.id.E6);
        Button cancel = findViewById(R.id.H6);

        setup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LocationPermissions.requestLocationPermissions(SensitivePermsRequestActivity.this, getApplication());
                // Closes right after the request call; this activity does not handle the outcome.
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ProfileManager manager = ProfileManager.loadInstance(getApplication());
                // A profile with both kinds of conditions is saved twice, once after each removal;
                // profiles with neither are not saved.
                for(Profile prof : manager.getProfiles()){
                    if(prof.hasLocationCondition()) {
                        prof.removeLocationConditions(getApplication());
                        manager.saveProfile(prof, getApplication());
                    }
                    if(prof.hasWifiCondition()){
                        prof.removeWifiConditions(getApplication());
                        manager.saveProfile(prof, getApplication());
                    }
                }
                finish();
            }
        });

        // Same underlined privacy policy link as the consent screen, covering the whole text.
        TextView privPolicyLink = findViewById(R.id.N6);
        SpannableString spannableString = new SpannableString(getString(R.string.A4));
        spannableString.setSpan(new UnderlineSpan(), 0,spannableString.length(), 0);
        privPolicyLink.setText(spannableString);
        privPolicyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivacyConsentManager.openPrivacyPolicy(getApplication());
            }
        });
    }

}
