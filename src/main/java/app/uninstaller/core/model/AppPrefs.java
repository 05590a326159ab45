/*
 * Lazily created singleton over the default SharedPreferences, built from the application context
 * so it keeps no activity alive. Each reader calls getInstance with any context; the first call
 * creates the instance and later calls return it. Writes use apply, so values are visible in
 * memory at once and saved to disk in the background.
 */
package app.uninstaller.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences (where the theme choice lives too).
 */
public class AppPrefs {
    private static AppPrefs instance;
    private final SharedPreferences preferences;

    private AppPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized void initialize(Context context) {
        // The check runs under the class lock, so two threads racing on first use still build one
        // instance.
        if (instance == null)
            instance = new AppPrefs(context);
    }

    public static AppPrefs getInstance(Context context) {
        initialize(context);
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) { return preferences.getBoolean(key, defaultValue); }
    public void putBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }
    public int getInt(String key, int defaultValue) { return preferences.getInt(key, defaultValue); }
    public void putInt(String key, int value) { preferences.edit().putInt(key, value).apply(); }
    public String getString(String key, String defaultValue) { return preferences.getString(key, defaultValue); }
    public void putString(String key, String value) { preferences.edit().putString(key, value).apply(); }
}
