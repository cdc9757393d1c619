/*
 * A settings list entry for choosing the app language, filled from the label and code arrays in
 * LanguageSettings with the empty code as its default. On older platforms it also sends a change
 * notification itself whenever the chosen value differs from the previous one.
 */
package org.calvanix.autodonotdisturb.language;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class LanguagePreference extends ListPreference {

    public LanguagePreference(Context context) {
        super(context);
        initEntries();

    }


    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }


    @Override
    public void setValue( String value) {
        // Below SDK 19 the value is compared with the previous one, and notifyChanged() is called only when it
        // changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            super.setValue(value);
        }else {
            String old = getValue();
            super.setValue(value);
            // The value must not be null here, since equals is called on it; a null old value is
            // fine and counts as a change.
            if(!value.equals(old))
                notifyChanged();
        }
    }

    protected void initEntries() {
        setEntries(LanguageSettings.languageLabels);
        setEntryValues(LanguageSettings.languageCodes);
        setDefaultValue("");
        // ListPreference replaces "%s" with the label of the selected entry, so the summary always
        // shows the current language name.
        setSummary("%s");
    }


}
