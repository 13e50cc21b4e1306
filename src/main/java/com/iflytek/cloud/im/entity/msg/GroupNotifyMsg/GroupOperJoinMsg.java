/*
 * Adds the applicant to a group notification: the constructor reads it after the base fields, and
 * toJson writes it after theirs.
 */
package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gMsgType 2: "applicant" asks to join the group; receiver may accept or refuse.
 */
public class GroupOperJoinMsg extends GroupMsgContent {

    private String applicant;

    public GroupOperJoinMsg(JSONObject json) throws JSONException {
        super(json);
        // A missing applicant stays null and is then left out of toJson.
        applicant = optString(json, "applicant");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("applicant", applicant);
        return json;
    }

    public String getApplicant() {
        return applicant;
    }
}
