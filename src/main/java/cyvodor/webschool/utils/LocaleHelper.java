/*
 * Switches a context to the language that PreferenceUtils keeps. onAttach reads that setting and
 * passes it to setLocale. setLocale sets the JVM default locale, copies the context's
 * configuration with the new locale and layout direction, and returns a new context built from it.
 * The class has only static methods and cannot be instantiated.
 */
package cyvodor.webschool.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language that PreferenceUtils keeps (en, ar or fr) to a context.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        return setLocale(context, PreferenceUtils.getlanguage(context));
    }

    public static Context setLocale(Context context, String language) {
        if (context == null) {
            return null;
        }
        // The language code is used as it is, with no country part.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copies the configuration, so the original context's configuration is left unchanged.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Taking the direction from the locale lays out Arabic right to left.
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    private LocaleHelper() {
    }
}
