/*
 * Static helpers over one private preferences file named "prefs", taken from the application
 * context. Each write removes the key when the value equals the given default, so a read with the
 * same default returns it unchanged. Writes use apply, which updates memory at once and saves to
 * disk in the background. Dates are stored as epoch milliseconds, with 0 meaning no date.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class SharedPreferencesEx {
    /**
     * The name of the single preferences file that every helper here reads and writes.
     */
    private static String DEFAULT_NAME = "prefs";

    public static boolean isAvailable() {
        return false;
    }

    public static void putString(String name, String value) {
        SharedPreferencesEx.putString(name, value, null);
    }

    public static void putString(String name, String value, String defaultValue) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // With the two-argument overload the default is null, so putString(name, null) removes the
        // key.
        if (ObjectEx.equals(value, defaultValue))
            editor.remove(name);
        else
            editor.putString(name, value);

        editor.apply();
    }

    public static void putLong(String key, long value) {
        putLong(key, value, 0L);
    }

    public static SharedPreferences getSharedPreferences() {
        return ApplicationEx.getInstance().getApplicationContext()
                .getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value, long defaultValue) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // For example, putLong("k", 0) removes "k", and getLong("k", 0) then returns 0 again.
        if (value == defaultValue)
            editor.remove(key);
        else
            editor.putLong(key, value);

        editor.apply();
    }

    public static void putInt(String key, int value, int defaultValue) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (value == defaultValue)
            editor.remove(key);
        else
            editor.putInt(key, value);

        editor.apply();
    }

    public static String getString(String name, String defaultValue) {
        return getSharedPreferences().getString(name, defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return getSharedPreferences().getBoolean(name, defaultValue);
    }

    /**
     * The key name comes from a string resource and the default comes from a boolean resource.
     */
    public static boolean getBoolean(int resID, int resBool) {
        return getBoolean(getResources().getString(resID), getResources().getBoolean(resBool));
    }

    private static Resources getResources() {
        return ApplicationEx.getInstance().getResources();
    }

    public static int getInt(String name, int defaultValue) {
        return getSharedPreferences().getInt(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        return getSharedPreferences().getLong(name, defaultValue);
    }

    public static Date getDate(String key, Date defaultValue) {
        // A stored 0 becomes null. When the key is absent and a default is given, the result is a
        // new Date with the default's time.
        long time = SharedPreferencesEx.getLong(key, defaultValue != null ? defaultValue.getTime() : 0);
        return time != 0 ? new Date(time) : null;
    }

    public static void putDate(String key, Date value, Date defaultValue) {
        // A null value or null default is written as 0. So putDate(k, null, null) calls putLong(k,
        // 0, 0), which removes the key.
        SharedPreferencesEx.putLong(key, value != null ? value.getTime() : 0, defaultValue != null ? defaultValue.getTime() : 0);
    }
}
