package org.calvanix.autodonotdisturb;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.util.Locale;

import org.calvanix.autodonotdisturb.language.LanguageSettings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale()
    {
        Locale.setDefault( before );
    }

    @Test
    public void startAppliesTheStoredLanguage()
    {
        App app = (App) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences( app ).edit()
                .putString( LanguageSettings.languageKey, "nl" ).commit();

        app.onCreate();

        assertEquals( "nl", app.getResources().getConfiguration().locale.getLanguage() );
        assertEquals( "nl", Locale.getDefault().getLanguage() );
    }
}
