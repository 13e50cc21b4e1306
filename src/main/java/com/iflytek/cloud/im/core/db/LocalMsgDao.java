/*
 * Stores one-to-one chat messages in local_msg_tb and rebuilds message objects from it, always
 * through DatabaseHelper.getInstance(), so DatabaseHelper.init has to run first. Writes put each
 * message's local2String JSON in CONTENT beside its read, state, sequence and other-side-read
 * columns. Reads go through queryMessages, which parses CONTENT into a TipMsg or CommonMsgContent
 * by its tipType and copies those columns back onto the object. Queries that embed a chat or
 * message id in SQL escape it with StringUtil, and the other calls pass ids as bound arguments.
 * saveMessage and updateMessageState check hasMessage first.
 */
package com.iflytek.cloud.im.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.utils.ParseMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMsgDao {
    private Context context;

    public LocalMsgDao(Context context) {
        this.context = context;
    }

    /**
     * 通过用户ID查看用户间的聊天记录
     */
    public ArrayList<MessageContent> queryChatMessages(String chatId) throws SQLiteException {
        // chatId is escaped before it is placed inside the quoted literal. Results are oldest first.
        String sql = "SELECT * FROM local_msg_tb WHERE CHAT_ID='"
                + StringUtil.escapeStringForSql(chatId) + "' ORDER BY SEND_TIME ASC, SEQ_ID ASC";
        return queryMessages(sql);
    }

    /**
     * 取出会话中最近的cnt条消息
     *
     * @param chatId 会话ID
     * @param cnt  取几条
     * @param last 为null时取最新的消息，否则取SEQ_ID小于它的消息
     */
    public ArrayList<MessageContent> queryRecentMessages(String chatId, int cnt, MessageContent last) throws SQLiteException {
        // Pages newest first. With last null it returns the cnt newest rows; passing the final,
        // oldest element of that list returns the next cnt rows with a smaller SEQ_ID. Example:
        // cnt 20 and a last message with SEQ_ID 100 give up to 20 rows with SEQ_ID 99 or lower.
        String sql = "SELECT * FROM local_msg_tb WHERE CHAT_ID='" + StringUtil.escapeStringForSql(chatId) + "'";
        if (last == null) {
            sql += " ORDER BY SEND_TIME DESC, SEQ_ID DESC LIMIT " + cnt;
        } else {
            long lastSeqId = last.getSeqID();
            sql += " AND SEQ_ID<" + lastSeqId + " ORDER BY SEND_TIME DESC, SEQ_ID DESC LIMIT " + cnt;
        }
        return queryMessages(sql);
    }

    /**
     * 获取所有未读消息
     *
     * @param chatId 会话ID
     */
    public ArrayList<MessageContent> queryUnreadMessages(String chatId) throws SQLiteException {
        // STATUS holds the has-read flag that saveMessage writes from getHasRead, so 0 picks the
        // unread rows, oldest first.
        String sql = "SELECT * FROM local_msg_tb WHERE STATUS=0 AND CHAT_ID='" + StringUtil.escapeStringForSql(chatId) + "' ORDER BY SEND_TIME ASC, SEQ_ID ASC";
        return queryMessages(sql);
    }

    /*获取最后一条消息*/
    public MessageContent getLastMessage(String chatId) {
        MessageContent last = null;
        // Sorts ascending and walks to the final row, then parses only that row's CONTENT. Returns
        // null when the chat has no rows or that row is not valid JSON.
        String sql = "SELECT CONTENT FROM local_msg_tb WHERE CHAT_ID='" + StringUtil.escapeStringForSql(chatId) + "' ORDER BY SEND_TIME ASC, SEQ_ID ASC";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.isLast()) {
                    try {
                        // 如果最后一条的tipType为0的是CommonMsgContent类型的消息
                        JSONObject jo = new JSONObject(cursor.getString(0));
                        if (jo.optInt("tipType") != 0) {
                            last = ParseMsg.parse2TipMsg(cursor.getString(0));
                        } else {
                            last = ParseMsg.parse2CommonContent(cursor.getString(0));
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        return last;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                cursor.moveToNext();
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return last;
    }

    public MessageContent getMessageById(String msgId) {
        MessageContent mc = null;
        // Returns null when no row has msgId; otherwise it returns the first parsed row, and null
        // also if that row's CONTENT fails to parse.
        if (hasMessage(msgId)) {
            String sql = "SELECT * FROM local_msg_tb WHERE MSG_ID='" + StringUtil.escapeStringForSql(msgId) + "'";
            ArrayList<MessageContent> mcs = queryMessages(sql);
            if (mcs.size() > 0)
                mc = mcs.get(0);
        }
        return mc;
    }

    public List<String> getChatIds() {
        // GROUP BY yields each distinct CHAT_ID once, in no order that the query sets.
        String sql = "SELECT CHAT_ID FROM local_msg_tb GROUP BY CHAT_ID";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql);
        List<String> cids = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cids.add(cursor.getString(0));
            cursor.moveToNext();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return cids;
    }

    /**
     * Relies on the SELECT * column order of local_msg_tb from DatabaseHelper.onCreate: 4 CONTENT,
     * 6 STATUS, 7 STATE, 8 SEQ_ID, 9 OTHER_SIDE_READED. New columns must go after these, or the
     * indexes shift.
     */
    private ArrayList<MessageContent> queryMessages(String sql) {
        ArrayList<MessageContent> messages = new ArrayList<MessageContent>();
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                // A row whose CONTENT is not JSON is logged and left out, so the list can be
                // shorter than the row count.
                JSONObject jo = new JSONObject(cursor.getString(4));
                int state = cursor.getInt(7);
                int read = cursor.getInt(6);
                long seq = cursor.getLong(8);
                int otherSideRead = cursor.getInt(9);
                // A nonzero tipType makes the row a TipMsg; only CommonMsgContent gets the
                // other-side-read flag.
                if (jo.optInt("tipType") != 0) {
                    TipMsg tm = ParseMsg.parse2TipMsg(cursor.getString(4));
                    tm.setState(state);
                    tm.setHasRead(read);
                    tm.setSeqID(seq);
                    messages.add(tm);
                } else {
                    CommonMsgContent cm = ParseMsg.parse2CommonContent(cursor.getString(4));
                    cm.setState(state);
                    cm.setHasRead(read);
                    cm.setSeqID(seq);
                    cm.setOtherSideRead(otherSideRead);
                    messages.add(cm);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            cursor.moveToNext();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return messages;
    }

    public boolean saveMessage(MessageContent msg) {
        ContentValues values = new ContentValues();
        values.put("MSG_ID", msg.getCMsgID());
        values.put("SEND_TIME", msg.getSendTime());
        values.put("REC_TYPE", msg.getRecvType());
        // CHAT_ID groups both directions of a conversation. With current user A, a message A sends
        // to B and one B sends to A are both stored under B. REC_TYPE 1 always uses the receiver,
        // and if CURRENT_USER_ID is unset the sender is used.
        if (msg.getRecvType() == 1) {
            values.put("CHAT_ID", msg.getReceiver());
        } else {
            // 自己发出的消息以接收方作为会话ID
            if (msg.getSender().equals(PreferenceUtil.getInstance().getString("CURRENT_USER_ID", null))) {
                values.put("CHAT_ID", msg.getReceiver());
            } else {
                values.put("CHAT_ID", msg.getSender());
            }
        }
        values.put("SENDER", msg.getSender());
        values.put("STATUS", msg.getHasRead());
        values.put("STATE", msg.getState());
        values.put("SEQ_ID", msg.getSeqID());
        values.put("OTHER_SIDE_READED", msg.getOtherSideRead());
        // CONTENT is only set for CommonMsgContent and TipMsg. Without it the NOT NULL column
        // makes the insert fail and return -1, so saveMessage returns false.
        if (msg instanceof CommonMsgContent) {
            values.put("CONTENT", msg.local2String());
            LogDebug.d("ContentValues", "insertLocalMsg: local2string:" + msg.local2String());
        } else if (msg instanceof TipMsg) {
            values.put("CONTENT", msg.local2String());
        }

        // Upserts by MSG_ID. An existing row goes through updateMessage, which does not write
        // OTHER_SIDE_READED, so that flag keeps its stored value.
        if (!hasMessage(msg.getCMsgID())) {
            long rowId = DatabaseHelper.getInstance().insert("local_msg_tb", null, values);
            return rowId > -1;
        } else {
            return updateMessage(msg);
        }
    }

    public boolean updateSeqAndTime(String msgId, long seqId, long sendTime, int state) {
        ContentValues values = new ContentValues();
        values.put("SEQ_ID", seqId);
        values.put("SEND_TIME", sendTime);
        values.put("STATE", state);
        // Matches by MSG_ID only; the row's other columns are left as they were.
        long rows = DatabaseHelper.getInstance().update("local_msg_tb", values, "MSG_ID=?", new String[]{msgId});
        return rows > -1;
    }

    /**
     * 将STATE为1的消息改为0
     */
    public boolean resetSendingStates() {
        ContentValues values = new ContentValues();
        values.put("STATE", 0);
        // Covers the STATE 1 rows of every chat, not one conversation.
        long rows = DatabaseHelper.getInstance().update("local_msg_tb", values, "STATE=?", new String[]{"1"});
        return rows > -1;
    }

    /**
     * Rewrites every column that saveMessage sets except MSG_ID and OTHER_SIDE_READED, for the row
     * with msg's MSG_ID.
     */
    private boolean updateMessage(MessageContent msg) {
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("SEND_TIME", msg.getSendTime());
        values.put("REC_TYPE", msg.getRecvType());
        if (msg.getRecvType() == 1) {
            values.put("CHAT_ID", msg.getReceiver());
        } else {
            if (msg.getSender().equals(PreferenceUtil.getInstance().getString("CURRENT_USER_ID", null))) {
                values.put("CHAT_ID", msg.getReceiver());
            } else {
                values.put("CHAT_ID", msg.getSender());
            }
        }
        if (msg instanceof CommonMsgContent) {
            values.put("CONTENT", msg.local2String());
        } else if (msg instanceof TipMsg) {
            values.put("CONTENT", msg.local2String());
        }
        values.put("SENDER", msg.getSender());
        values.put("STATUS", msg.getHasRead());
        values.put("STATE", msg.getState());
        values.put("SEQ_ID", msg.getSeqID());

        long row = DatabaseHelper.getInstance().update("local_msg_tb", values, "MSG_ID=?", new String[]{msg.getCMsgID()});

        if (row > -1) {
            result = true;
        }

        return result;
    }

    public boolean hasMessage(String msgID) {
        boolean result = false;
        // The id goes in as a bound argument, so no escaping is needed; any matching row makes
        // this true.
        Cursor cursor = DatabaseHelper.getInstance().query("local_msg_tb", null, "MSG_ID=?", new String[]{msgID}, null, null, null);
        if (cursor.getCount() > 0) {
            result = true;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * 删除聊天记录
     */
    public boolean deleteChatMessages(String cid) {
        boolean result = false;
        long row = DatabaseHelper.getInstance().delete("local_msg_tb", "CHAT_ID=?", new String[]{cid});
        if (row > -1)
            result = true;
        return result;
    }

    /**
     * 修改状态
     */
    public boolean updateMessageState(String cMsgId, int state) {
        boolean result = false;
        // Checks first, so a missing id returns false instead of updating nothing.
        if (hasMessage(cMsgId)) {
            ContentValues values = new ContentValues();
            values.put("STATE", state);

            long row = DatabaseHelper.getInstance()
                    .update("local_msg_tb", values, "MSG_ID=?", new String[]{cMsgId});

            if (row > -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 将会话内所有消息标记为已读
     */
    public boolean markChatRead(String chatId) {
        ContentValues values = new ContentValues();
        values.put("STATUS", 1);
        // Marks every row of the chat, whatever its SEQ_ID; markReadUpToSeq limits this by
        // sequence.
        long rows = DatabaseHelper.getInstance().update("local_msg_tb", values, "CHAT_ID=?", new String[]{chatId});
        return rows > -1;
    }

    public boolean markReadUpToSeq(String chatId, long seqId) {
        ContentValues values = new ContentValues();
        values.put("STATUS", 1);
        // seqId is bound as text, and SQLite applies the column's INTEGER affinity to it, so the
        // comparison is numeric. A seqId of 42 marks rows with SEQ_ID up to 42 as read, including
        // 9 but not 100.
        String seqStr = "" + seqId;
        long rows = DatabaseHelper.getInstance().update("local_msg_tb",
                values,
                "CHAT_ID=? AND SEQ_ID<=?",
                new String[]{chatId, seqStr});
        return rows > -1;
    }

    /**
     * 对方已读
     */
    public boolean markOtherSideRead(String chatId, long seqId) {
        ContentValues values = new ContentValues();
        values.put("OTHER_SIDE_READED", 1);
        String seqStr = "" + seqId;
        long rows = DatabaseHelper.getInstance().update("local_msg_tb",
                values,
                "CHAT_ID=? AND SEQ_ID<=? AND OTHER_SIDE_READED=0",
                new String[]{chatId, seqStr});
        return rows > -1;
    }
}
