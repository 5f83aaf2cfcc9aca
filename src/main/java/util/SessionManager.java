/*
 * Wraps one private SharedPreferences file, named by a string resource, with string and boolean
 * accessors; each getInstance call makes a new wrapper, but every wrapper reads and writes that
 * same file.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import app.res.SecondaryStringIds;

/**
 * The app's session store: one SharedPreferences file, shared by every screen.
 * A missing key reads as null, or false for a flag.
 */
public class SessionManager {
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        prefs = context.getSharedPreferences(context.getString(SecondaryStringIds.sessionPrefsName), Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * put, get and getValue are aliases of putString and getString.
     */
    public void put(String key, String value) {
        putString(key, value);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String get(String key) {
        return getString(key);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void clear() {
        // Removes every key, flags included, which then read as false.
        prefs.edit().clear().apply();
    }
}
