package com.iflytek.cloud.im.listener;

/**
 * Answer of an asynchronous call: the result, or an error code (IMClientError or a server ret).
 */
public interface ResultCallback<T> {

    void onSuccess(T data);

    void onError(int errorCode);
}
