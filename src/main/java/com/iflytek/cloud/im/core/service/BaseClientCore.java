package com.iflytek.cloud.im.core.service;

import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.util.LogDebug;

/**
 * What ConnectionManager tells the client about the long connection. The events other than
 * onPacket only log here; ImClientCore adds its own handling.
 */
public abstract class BaseClientCore {

    /**
     * A push frame from the server, on the connection's reader thread.
     */
    public abstract void onPacket(RequestPacket packet);

    /**
     * The server refused the session on a reconnect; ConnectionManager stops trying.
     */
    public void onConnectionClosed() {
        LogDebug.i("BaseClientCore", "connection closed");
    }

    /**
     * A reconnect after a drop has logged in again.
     */
    public void onReconnected() {
        LogDebug.i("BaseClientCore", "reconnected");
    }

    /**
     * The connection dropped without being asked to; reconnecting starts right after this call.
     */
    public void onNetworkError(Exception e) {
        LogDebug.w("BaseClientCore", "network error: " + e);
    }
}
