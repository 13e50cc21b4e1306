package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the IM app id from the application's meta-data "IM_APPID" in the manifest.
 */
public class AppIdUtil {

    private AppIdUtil() {
    }

    /**
     * The value as a String (a numeric value is turned into text), or null when it is not set.
     */
    public static String getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get("IM_APPID");
                if (value != null) {
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogDebug.e("AppIdUtil", "package not found", e);
        }
        LogDebug.w("AppIdUtil", "IM_APPID is not set");
        return null;
    }
}
