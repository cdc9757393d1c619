/*
 * Shows the privacy text and records consent. The body text depends on whether a consent decision
 * already exists. The consent button stores consent through PrivacyConsentManager and closes the
 * activity, and an underlined link opens the privacy policy.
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
import org.calvanix.autodonotdisturb.privacy.PrivacyConsentManager;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cap_g);
        Button consent = findViewById(R.id.M5);
        consent.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                PrivacyConsentManager.getInstanceAndLoad(getApplication()).setPrivacyConsent(getApplication(), true);
                // Closes as soon as consent is stored; the activity returns no result.
                finish();
            }
        });

        updateMainBodyText();
        updatePrivacyPolicyLink();
    }

    private void updateMainBodyText(){
        PrivacyConsentManager consentMgr = PrivacyConsentManager.getInstanceAndLoad(getApplication());

        TextView mainBody = findViewById(R.id.N5);
        // Shows d4 once a consent decision exists and c4 before that.
        mainBody.setText(consentMgr.hasConsentDecision() ? getString(R.string.d4) : getString(R.string.c4));
    }

    private void updatePrivacyPolicyLink(){
        TextView privPolicyLink = findViewById(R.id.N6);
        SpannableString spannableString = new SpannableString(getString(R.string.A4));
        // The underline covers the whole text, from 0 to its length, so it looks like a link.
        spannableString.setSpan(new UnderlineSpan(), 0,spannableString.length(), 0);
        privPolicyLink.setText(spannableString);
        privPolicyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PrivacyConsentManager.openPrivacyPolicy(getApplication());
            }
        });
    }
}
