package com.proteus.SharedPreferenceSession;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small store over the app's private preferences file "BaseMobilePref", the file BootUpReceiver
 * reads. Doubles are kept as their raw long bits, so they come back exactly as stored.
 */
public class SharedPreferanceManagement {

    private static final String PREFS_NAME = "BaseMobilePref";

    private final SharedPreferences preferences;

    public SharedPreferanceManagement(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void SessionStoreInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * Returns the int stored under key, or 0 when there is none.
     */
    public int PickIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void SessionStore(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Returns the string stored under key, or null when there is none.
     */
    public String PickStringValue(String key) {
        return preferences.getString(key, null);
    }

    public void SessionStore(String key, double value) {
        preferences.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    /**
     * Returns the double stored under key, or 0.0 when there is none.
     */
    public double PickDoubleValue(String key) {
        return Double.longBitsToDouble(preferences.getLong(key, 0L));
    }
}
