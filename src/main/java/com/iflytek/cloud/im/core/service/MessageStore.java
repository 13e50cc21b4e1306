package com.iflytek.cloud.im.core.service;

import android.content.Context;

import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.utils.ParseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the messages the server pushes: saves them, acks them and hands chat messages and group
 * notifications to the registered MsgListener.
 */
public class MessageStore {

    private static final String TAG = "MessageStore";
    private static MessageStore instance;

    private volatile MsgListener msgListener;

    private MessageStore() {
    }

    /**
     * Opens MessageDatabase; the instance (and its listener) is kept across calls.
     */
    public static synchronized void init(Context context) {
        MessageDatabase.init(context);
        if (instance == null) {
            instance = new MessageStore();
        }
    }

    public static synchronized MessageStore getInstance() {
        return instance;
    }

    public void setMsgListener(MsgListener listener) {
        this.msgListener = listener;
    }

    /**
     * Push frames only (others are ignored). Chat message (serviceType 1 cmd 1): saved with state 3,
     * unread, and its stream's seq kept. Read notice (cmd 4): the partner's read seq stored.
     * Group notification (serviceType 2): parsed, saved and its seq kept. Each push is acked with
     * its X-Msg-Id, then the listener gets the chat message or notification.
     */
    public void handlePacket(RequestPacket packet) {
        if (!"push".equals(packet.getSub())) {
            return;
        }
        MessageContent delivered = null;
        try {
            ImMessage imMessage = new ImMessage();
            imMessage.getMessageObject(new JSONObject(packet.getBody()));
            String content = imMessage.getContent();
            int cmd = imMessage.getCmd();
            if (imMessage.getServiceType() == 1 && cmd == 1) {
                CommonMsgContent message = ParseMsg.parse2CommonContent(content);
                message.setState(3);
                message.setHasRead(0);
                saveMessage(message);
                MessageDatabase.getInstance().updateConversation(message, false);
                delivered = message;
            } else if (imMessage.getServiceType() == 1 && cmd == 4) {
                OtherSideReadedNotifyMsg notify = ParseMsg.parse2OtherSideReadedNotifyMsg(content);
                if (notify != null) {
                    MessageDatabase.getInstance().updateOtherSideReadSeqId(notify.getSender(),
                            notify.getUpdateSeqID());
                }
            } else if (imMessage.getServiceType() == 2) {
                GroupMsgContent notify = parseGroupMessage(content, cmd);
                if (notify != null) {
                    MessageDatabase.getInstance().updateConversation(notify, true);
                    delivered = notify;
                }
            } else {
                LogDebug.w(TAG, "unknown push serviceType " + imMessage.getServiceType() + " cmd " + cmd);
            }
        } catch (JSONException e) {
            // Acked all the same: the server would only send the same unreadable frame again.
            LogDebug.e(TAG, "bad push: " + packet.getBody(), e);
        }
        long seq = packet.getMsgId();
        if (seq >= 0) {
            ConnectionManager.getInstance().sendAck(seq);
        }
        MsgListener listener = msgListener;
        if (delivered != null && listener != null) {
            listener.onMsg(delivered);
        }
    }

    public void saveMessage(MessageContent content) {
        MessageDatabase.getInstance().saveMessage(content);
    }

    /**
     * Parses a group notification by its cmd (gMsgType) and saves it; null when unparsable.
     */
    public GroupMsgContent parseGroupMessage(String json, int cmd) {
        try {
            GroupMsgContent content = ParseMsg.parse2GroupMsgContent(json, cmd);
            if (content != null) {
                saveMessage(content);
            }
            return content;
        } catch (JSONException e) {
            LogDebug.e(TAG, "bad group message: " + json, e);
            return null;
        }
    }
}
