/*
 * Makes activities that extend this class run in the language code saved in shared preferences,
 * with English as the default, and applies the saved dark-theme choice. attachBaseContext wraps
 * the base context with that locale. On API 25 and above it does so through a new configuration
 * context, and below that it updates the shared resources in place. On API 21–25,
 * applyOverrideConfiguration also writes the locale into the override configuration. Each of these
 * paths reads the preference afresh and sets the JVM default locale.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.res.SecondaryStringIds;

import java.util.Locale;

import util.SessionManager;

/**
 * Activity that applies the saved language code to its context and configuration.
 */
public class LocaleActivity extends AppCompatActivity {
    /**
     * Returns null for a null context; otherwise returns the context to attach, localized by one
     * of the two paths below.
     */
    private Context wrapWithLocale(Context context) {
        if(context != null) {
            Locale newLocale = getSavedLocale(context);
            Locale.setDefault(newLocale);
            if(android.os.Build.VERSION.SDK_INT > 24) {         // API 25+
                return createLocalizedContext(context, newLocale);
            } else {
                return updateLocaleLegacy(context, newLocale);  // API 24 and below
            }
        }
        return null;
    }

    // API 25+
    private Context createLocalizedContext(Context context, Locale locale) {
        // Copies the current configuration so the source context's resources keep their own
        // locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    // API 24 and below
    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Mutates the Resources' own configuration and pushes it back, so the same context object
        // is returned already localized.
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    private void applyLocaleToConfig(Configuration configuration) {
        Locale newLocale = getSavedLocale(getApplicationContext());
        configuration.setLocale(newLocale);
    }

    /**
     * Reads languageCode from the private preferences file whose name comes from a string
     * resource; a stored "fr" gives new Locale("fr"). Every call also makes the result the
     * JVM-wide default locale.
     */
    protected Locale getSavedLocale(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(SecondaryStringIds.preferencesFileName), Context.MODE_PRIVATE);
        String languageCode = sharedPref.getString("languageCode", "en");
        Locale newLocale = new Locale(languageCode);  // will return 'en' by default
        Locale.setDefault(newLocale);
        return newLocale;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Reads the locale through the application context's preferences, not through the context
        // being attached.
        if(Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 25) {
            // Only applied on API 21-25
            applyLocaleToConfig(overrideConfiguration);
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(wrapWithLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set process-wide before super.onCreate, so this activity is created with
        // the theme that matches the dark-theme flag.
        boolean useDark = SessionManager.getInstance(this).getBoolean("darkTheme");
        AppCompatDelegate.setDefaultNightMode(useDark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
    }
}
