/*
 * Application subclass that applies the stored language setting at startup and again whenever the
 * device configuration changes.
 */
package org.calvanix.autodonotdisturb;

import android.app.Application;
import android.content.res.Configuration;

import org.calvanix.autodonotdisturb.language.LanguageSettings;

/**
 * Reapplies the stored language on start and on configuration changes.
 */
public class App extends Application
{
    @Override
    public void onConfigurationChanged( final Configuration configuration )
    {
        super.onConfigurationChanged( configuration );
        // Runs after super has handled the change, so the stored language is applied last.
        LanguageSettings.applyStoredLanguage( this, LanguageSettings.languageKey );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        LanguageSettings.applyStoredLanguage( this, LanguageSettings.languageKey );
    }
}
