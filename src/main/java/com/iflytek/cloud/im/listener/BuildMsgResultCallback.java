package com.iflytek.cloud.im.listener;

/**
 * Result of building a file message (upload included). msgID is null when the failure came
 * before a message existed.
 */
public interface BuildMsgResultCallback<T> {

    void onSuccess(T content);

    void onError(Object msgID, int errorCode);
}
