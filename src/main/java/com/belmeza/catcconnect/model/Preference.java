package com.belmeza.catcconnect.model;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Saved strings of the app, kept in the default SharedPreferences.
 */
public class Preference {

    /**
     * Returns null when nothing is saved under the key.
     */
    public static String loadPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void removePreference(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public static void savePreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
