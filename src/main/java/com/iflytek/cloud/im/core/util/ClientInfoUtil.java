package com.iflytek.cloud.im.core.util;

import android.content.Context;

/**
 * Tells what kind of device the client runs on.
 */
public class ClientInfoUtil {

    private ClientInfoUtil() {
    }

    /**
     * True on a tablet (smallest screen width of 600dp or more), which the server counts as
     * deviceType 3 instead of 1.
     */
    public static boolean getClientInfo(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
