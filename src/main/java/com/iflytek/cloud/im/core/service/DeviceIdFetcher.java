/*
 * Asks an HTTP server for a device id and caches the accepted id in the shared preferences.
 * hasDeviceId and getDeviceId only read that cache, so a caller can check it before making the
 * blocking request. requestDeviceId builds a JSON body, posts it through HttpHelper, and logs HTTP
 * and JSON failures before ending in onFailed.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.AppIdUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.iflytek.cloud.im.core.util.http.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets this device's id from the device-id server once and keeps it in PreferenceUtil under
 * "DEVICE_ID", so later starts reuse it.
 */
public class DeviceIdFetcher {

    private static final String TAG = "DeviceIdFetcher";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    private final Context context;
    private final String url;

    public DeviceIdFetcher(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public boolean hasDeviceId() {
        // TextUtils.isEmpty treats null and "" alike, so a missing key and a stored empty string
        // both count as no id.
        return !TextUtils.isEmpty(getDeviceId());
    }

    public String getDeviceId() {
        // PreferenceUtil.init must have run first, since getInstance() returns null until it has.
        return PreferenceUtil.getInstance().getString(KEY_DEVICE_ID);
    }

    /**
     * Blocking: posts {"appid","imei"}; ret 0 with a did stores it and calls onSuccess(did, sid),
     * anything else calls onFailed().
     */
    public void requestDeviceId(String imei, DeviceIdCallback callback) {
        try {
            String appId = TextUtils.isEmpty(SessionInfo.appId) ? AppIdUtil.getAppId(context) : SessionInfo.appId;
            JSONObject body = new JSONObject();
            body.put("appid", appId);
            body.put("imei", imei);
            HttpRequest request = HttpRequest.create(url, body.toString());
            request.setHeader("Content-Type", "application/json;charset=utf-8");
            // HttpHelper.execute throws HttpException for a non-2xx status or an IO failure. A
            // body that is not a JSON object throws JSONException. The catches below handle both.
            JSONObject answer = new JSONObject(HttpHelper.execute(request));
            String did = answer.optString("did", "");
            // Both checks must pass: a missing ret reads as -1, so {"did":"x"} alone fails, and
            // ret 0 without a did fails too.
            if (answer.optInt("ret", -1) == 0 && !TextUtils.isEmpty(did)) {
                // Stored before onSuccess so code in the callback already sees the new id through
                // getDeviceId; putString commits synchronously.
                PreferenceUtil.getInstance().putString(KEY_DEVICE_ID, did);
                // When the answer has no sid, the did is passed as the sid.
                callback.onSuccess(did, answer.optString("sid", did));
                return;
            }
            LogDebug.w(TAG, "requestDeviceId: answer " + answer);
        } catch (HttpException e) {
            // A status of -1 here means an IO failure rather than an HTTP status.
            LogDebug.e(TAG, "requestDeviceId failed, status " + e.getStatusCode(), e);
        } catch (JSONException e) {
            LogDebug.e(TAG, "requestDeviceId: bad answer", e);
        }
        // Reached by answers rejected above and after either caught exception.
        callback.onFailed();
    }

    public interface DeviceIdCallback {
        void onSuccess(String did, String sid);

        void onFailed();
    }
}
