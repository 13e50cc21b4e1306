package com.iflytek.cloud.im.core.service;

import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's values, each held once, and the messages still waiting for the server's answer.
 * The report methods hand results to callbacks and do nothing for a null callback.
 */
public class SessionInfo {

    public static volatile String appId;
    public static volatile String token;
    public static volatile String uid;
    public static volatile String deviceId;
    /** Session id of the long connection; ImClientCore keeps it equal to deviceId. */
    public static volatile String sid;

    /** Sent messages without an answer yet; removed from while iterated, hence copy-on-write. */
    public static final CopyOnWriteArrayList<ImMessage> pendingMessages = new CopyOnWriteArrayList<ImMessage>();
    /** Callbacks of those messages by cMsgID. */
    public static final ConcurrentHashMap<String, SendMessageCallback> pendingCallbacks =
            new ConcurrentHashMap<String, SendMessageCallback>();

    public static String getUid() {
        return uid;
    }

    /** The same value as getUid(). */
    public static String getUserId() {
        return uid;
    }

    @SuppressWarnings("unchecked")
    public static void reportResult(ResultCallback callback, Object data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    public static void reportError(ResultCallback callback, int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    @SuppressWarnings("unchecked")
    public static void reportError(SendMessageCallback callback, int errorCode, String msgId) {
        if (callback != null) {
            callback.onFaile(msgId, errorCode);
        }
    }

    @SuppressWarnings("unchecked")
    public static void reportSent(SendMessageCallback callback, String msgId, long time) {
        if (callback != null) {
            callback.onSuccess(msgId, time);
        }
    }
}
