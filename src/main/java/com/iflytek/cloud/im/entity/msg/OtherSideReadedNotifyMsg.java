package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's notice (serviceType 1 cmd 4) that the other side read a conversation: sender is
 * the reader, receiver the one whose messages were read, "updateSeqID" the seq read up to.
 */
public class OtherSideReadedNotifyMsg extends MessageContent {

    private long updateSeqID;

    public OtherSideReadedNotifyMsg(JSONObject json) {
        super(json);
        updateSeqID = json.optLong("updateSeqID");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("updateSeqID", updateSeqID);
        return json;
    }

    public long getUpdateSeqID() {
        return updateSeqID;
    }
}
