package com.iflytek.cloud.im.listener;

/**
 * Outcome of sending one message, keyed by its cMsgID. timeStamp is the server's send time in
 * seconds.
 */
public interface SendMessageCallback<T> {

    void onSuccess(T msgID, long timeStamp);

    void onFaile(T msgID, int errorCode);
}
