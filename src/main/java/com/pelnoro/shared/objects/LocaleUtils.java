package com.pelnoro.shared.objects;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtils {
    /**
     * Accepts a language tag such as "de", "de-DE" or "de_DE".
     */
    public static Locale getLocale(String lang) {
        return Locale.forLanguageTag(lang.replace('_', '-'));
    }

    /**
     * Makes the locale the process default and applies it to the application resources.
     */
    public static void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = ContextEx.getInstance().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
