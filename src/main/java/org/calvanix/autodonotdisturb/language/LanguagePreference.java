package org.calvanix.autodonotdisturb.language;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * ListPreference filled from LanguageSettings with the summary "%s", so the chosen label is shown.
 */
public class LanguagePreference extends ListPreference {

    public LanguagePreference(Context context) {
        super(context);
        initEntries();

    }


    @Override
    public void W() {
        super.W();
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }


    @Override
    public void L1( String value) {
        // Below SDK 19 the value is compared with the previous one, and W() is called only when it
        // changed.
        if(Build.VERSION.SDK_INT >= 19){
            super.L1(value);
        }else {
            String old = F1();
            super.L1(value);
            if(!value.equals(old))
                W();
        }
    }

    /**
     * Labels and codes are matched by index, so the two arrays must stay the same length and
     * order.
     */
    protected void initEntries() {
        I1(LanguageSettings.languageLabels);
        K1(LanguageSettings.languageCodes);
        D0("");
        Y0("%s");
    }


}
