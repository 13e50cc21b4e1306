package com.iflytek.cloud.im.listener;

import com.iflytek.cloud.im.entity.msg.MessageContent;

/**
 * Receives each chat message and group notification pushed by the server.
 */
public interface MsgListener {

    void onMsg(MessageContent messageContent);
}
