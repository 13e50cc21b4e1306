package com.iflytek.cloud.im.core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.db.LocalMsgDao;
import com.iflytek.cloud.im.core.db.SyncInfoDao;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's storage, over the current user's DatabaseHelper tables: chat messages through
 * LocalMsgDao, the highest seq of each stream through SyncInfoDao (the personal stream under
 * "max_seq_id", a group's chat under its gid), group notifications in local_group_msg_tb and the
 * group list in local_group_list.
 */
public class MessageDatabase {

    private static final String PERSONAL_STREAM = "max_seq_id";
    private static MessageDatabase instance;
    private LocalMsgDao localMsgDao;
    private SyncInfoDao syncInfoDao;

    private MessageDatabase(Context context) {
        localMsgDao = new LocalMsgDao(context);
        syncInfoDao = new SyncInfoDao(context);
    }

    public static void init(Context context) {
        instance = new MessageDatabase(context);
    }

    public static MessageDatabase getInstance() {
        return instance;
    }

    /**
     * Group notifications go to local_group_msg_tb, every other message to local_msg_tb. Both
     * are keyed by cMsgID, so saving the same message again rewrites it.
     */
    public boolean saveMessage(MessageContent message) {
        if (message instanceof GroupMsgContent) {
            return saveGroupMessage((GroupMsgContent) message);
        }
        return localMsgDao.saveMessage(message);
    }

    /**
     * A new notification starts unhandled (HANDLE_STATUS 0); saving it again keeps how it was
     * handled.
     */
    private boolean saveGroupMessage(GroupMsgContent message) {
        ContentValues values = new ContentValues();
        values.put("SEND_TIME", message.getSendTime());
        values.put("RECV_TYPE", message.getRecvType());
        values.put("SENDER", message.getSender());
        values.put("CONTENT", message.local2String());
        values.put("MSG_TYPE", message.getgMsgType());
        values.put("STATUS", message.getHasRead());
        values.put("SEQ_ID", message.getSeqID());
        values.put("RECEIVER", message.getReceiver());
        String[] id = new String[]{message.getCMsgID()};
        if (DatabaseHelper.getInstance().update("local_group_msg_tb", values, "MSG_ID=?", id) > 0) {
            return true;
        }
        values.put("MSG_ID", message.getCMsgID());
        values.put("HANDLE_STATUS", 0);
        return DatabaseHelper.getInstance().insert("local_group_msg_tb", null, values) > -1;
    }

    public boolean updateMessageState(String cMsgId, int state) {
        return localMsgDao.updateMessageState(cMsgId, state);
    }

    public boolean updateSeqAndTime(String cMsgId, long seqId, long sendTime, int state) {
        return localMsgDao.updateSeqAndTime(cMsgId, seqId, sendTime, state);
    }

    /**
     * The highest seq among the person-to-person messages stored here.
     */
    public long getLocalSeqId() {
        Cursor cursor = DatabaseHelper.getInstance().query("local_msg_tb", new String[]{"MAX(SEQ_ID)"}, "REC_TYPE=?",
                new String[]{"0"}, null, null, null);
        long max = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return max;
    }

    /**
     * The highest seq the server delivered on the personal stream, notices included.
     */
    public long getServerSeqId() {
        return syncInfoDao.getMaxSeqId(PERSONAL_STREAM);
    }

    public long getGroupSeqId(String gid) {
        return syncInfoDao.getMaxSeqId(gid);
    }

    /**
     * Moves the seq of the message's stream forward: a group's chat for a group chat message,
     * the personal stream for everything else.
     */
    public void updateConversation(MessageContent message, boolean isGroupNotify) {
        String stream = !isGroupNotify && message.getRecvType() == 1 ? message.getReceiver() : PERSONAL_STREAM;
        syncInfoDao.saveSeqId(message.getSeqID(), stream);
    }

    public boolean updateOtherSideReadSeqId(String chatId, long seqId) {
        return localMsgDao.markOtherSideRead(chatId, seqId);
    }

    public boolean updateGroupReadSeqId(String gid, long seqId) {
        return localMsgDao.markReadUpToSeq(gid, seqId);
    }

    public boolean saveGroup(Group group) {
        ContentValues values = new ContentValues();
        values.put("GNAME", group.getgName());
        values.put("TYPE", group.getType());
        values.put("OWNER", group.getOwner());
        values.put("MEMBERS", new JSONArray(group.getMembers()).toString());
        values.put("MANAGERS", new JSONArray(group.getManagers()).toString());
        values.put("MAXUSERS", group.getMaxUsers());
        values.put("ANNOUNCEMENT", group.getAnnouncement());
        values.put("DESCRIBE", group.getDescribe());
        String[] gid = new String[]{group.getGid()};
        if (DatabaseHelper.getInstance().update("local_group_list", values, "GID=?", gid) > 0) {
            return true;
        }
        values.put("GID", group.getGid());
        return DatabaseHelper.getInstance().insert("local_group_list", null, values) > -1;
    }

    /**
     * The groups saved by the last online calls, read back as the server's group JSON.
     */
    public List<Group> getGroups() {
        List<Group> groups = new ArrayList<Group>();
        Cursor cursor = DatabaseHelper.getInstance().query("local_group_list", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject();
                json.put("gid", cursor.getString(cursor.getColumnIndex("GID")));
                json.put("gname", cursor.getString(cursor.getColumnIndex("GNAME")));
                json.put("type", cursor.getInt(cursor.getColumnIndex("TYPE")));
                json.put("owner", cursor.getString(cursor.getColumnIndex("OWNER")));
                json.put("members", new JSONArray(cursor.getString(cursor.getColumnIndex("MEMBERS"))));
                String managers = cursor.getString(cursor.getColumnIndex("MANAGERS"));
                json.put("managers", new JSONArray(managers == null ? "[]" : managers));
                json.put("maxusers", cursor.getInt(cursor.getColumnIndex("MAXUSERS")));
                json.put("announcement", cursor.getString(cursor.getColumnIndex("ANNOUNCEMENT")));
                json.put("describe", cursor.getString(cursor.getColumnIndex("DESCRIBE")));
                groups.add(new Group(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return groups;
    }

    public boolean deleteGroup(String gid) {
        return DatabaseHelper.getInstance().delete("local_group_list", "GID=?", new String[]{gid}) > -1;
    }

    public boolean deleteGroupMessages(String gid) {
        return localMsgDao.deleteChatMessages(gid);
    }

    /**
     * How a group notification was handled: 1 accepted, 2 failed, 3 refused.
     */
    public boolean updateMsgState(String cMsgId, int handleState) {
        ContentValues values = new ContentValues();
        values.put("HANDLE_STATUS", handleState);
        return DatabaseHelper.getInstance().update("local_group_msg_tb", values, "MSG_ID=?", new String[]{cMsgId}) > 0;
    }
}
