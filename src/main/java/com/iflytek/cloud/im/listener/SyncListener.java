package com.iflytek.cloud.im.listener;

import com.iflytek.cloud.im.entity.msg.MessageContent;

/**
 * Result of a message sync: every message fetched, or why the sync failed.
 */
public interface SyncListener {

    void onMessages(MessageContent... messages);

    void onFailed(String reason, int errorId);
}
