package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store (SharedPreferences "im_prefs"): CURRENT_USER_ID, DEVICE_ID ...
 * getInstance() is null until init has run.
 */
public class PreferenceUtil {

    private static PreferenceUtil instance;
    private final SharedPreferences preferences;

    private PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences("im_prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PreferenceUtil(context);
    }

    public static PreferenceUtil getInstance() {
        return instance;
    }

    /**
     * The stored value, or null.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Written at once (commit), so a value is on disk when this returns.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
