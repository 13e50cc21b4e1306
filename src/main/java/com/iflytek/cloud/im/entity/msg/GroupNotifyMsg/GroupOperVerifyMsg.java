/*
 * Adds inviter and invitee to a group notification: the constructor reads both after the base
 * fields, and toJson writes both after theirs.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gMsgType 3: "inviter" invited "invitee", and receiver is asked to verify it.
 */
public class GroupOperVerifyMsg extends GroupMsgContent {

    private String inviter;
    private String invitee;

    public GroupOperVerifyMsg(JSONObject json) throws JSONException {
        super(json);
        // Each field is optional: a missing one stays null, and toJson then leaves its key out.
        inviter = optString(json, "inviter");
        invitee = optString(json, "invitee");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("inviter", inviter);
        json.put("invitee", invitee);
        return json;
    }

    public String getInviter() {
        return inviter;
    }

    public String getInvitee() {
        return invitee;
    }
}
