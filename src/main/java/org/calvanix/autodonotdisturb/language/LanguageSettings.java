/*
 * Turns a language code into a Locale and applies it to the resources of a context's base context
 * and to the JVM default locale, either from a code passed in directly or from one read from
 * shared preferences. The empty code means "match device": it is skipped unless forced, and when
 * forced the locale captured at class load is restored. The three preference-reading methods all
 * funnel into applyLocale.
 */
package org.calvanix.autodonotdisturb.language;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageSettings {

    public static String languageKey = "appLanguage";
    public static String[] languageLabels = { "Match Device (Recommended)", "English", "Nederlands"};

    public static String[] languageCodes = { "", "en", "nl"};

    /**
     * Captured once when the class is initialised, before any applyLocale call can change
     * Locale.setDefault, so it keeps the device locale for a forced reset.
     */
    protected static Locale defaultLocale = Locale.getDefault();

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static void setLanguage(ContextWrapper wrapper, String language) {
        applyLocale(wrapper, language, false);
    }

    public static void applyLocale(ContextWrapper ctxWrapper, String tag, boolean force) {
        if(tag.equals("") && !force) return;
        // Any failure is swallowed and the locale stays as it was; for example "en-" splits to
        // just ["en"], so parts[1] throws before anything is changed.
        try {
            Locale locale = null;
            if(tag.equals("")){
                locale = defaultLocale;
            } else if(tag.contains("-r") || tag.contains("-")){
                // Splits on a dash optionally followed by "r", so both "pt-rBR" and "pt-BR" give
                // ["pt", "BR"] and become Locale("pt", "BR").
                String[] parts = tag.split("\\-(r)?");
                locale = new Locale(parts[0], parts[1]);
            }else{
                locale = new Locale(tag);
            }
            if(locale != null) {
                Resources resources = ctxWrapper.getBaseContext()
                        .getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLayoutDirection(locale);
                }
                resources.updateConfiguration(configuration,
                        resources.getDisplayMetrics());
                Locale.setDefault(locale);
            }
        } catch (Exception ignored) {}
    }

    public static void applyStoredLanguage(ContextWrapper context, String key) {
        applyStoredLanguageDefault(context, key, false);
    }

    public static void applyStoredLanguageDefault(ContextWrapper wrapper, String key, boolean force){
        applyLanguageFromPrefs(wrapper, key, force, PreferenceManager.getDefaultSharedPreferences(wrapper));
    }



    public static void applyLanguageFromPrefs(ContextWrapper wrapper, String key, boolean force, SharedPreferences sharedPreferences){
        // A missing key reads as "", which applyLocale then ignores unless force is true.
        String langId = sharedPreferences.getString(key, "");
        applyLocale(wrapper, langId, force);
    }
}
