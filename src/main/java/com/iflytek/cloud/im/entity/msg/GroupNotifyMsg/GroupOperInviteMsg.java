/*
 * Adds the inviter to a group notification: the constructor reads it after the base fields, and
 * toJson writes it after theirs.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gMsgType 1: receiver was invited into the group by "inviter".
 */
public class GroupOperInviteMsg extends GroupMsgContent {

    private String inviter;

    public GroupOperInviteMsg(JSONObject json) throws JSONException {
        super(json);
        // A missing inviter stays null.
        inviter = optString(json, "inviter");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("inviter", inviter);
        return json;
    }

    public String getInviter() {
        return inviter;
    }
}
