package com.iflytek.cloud.im.entity.msg.GroupNotifyMsg;

import com.iflytek.cloud.im.entity.msg.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group notification (serviceType 2). On top of MessageContent's JSON: "gid", "gMsgType"
 * (1 invite, 2 join request, 3 invite verify) and the optional "msg". receiver is the user it is
 * for, sender who caused it.
 */
public class GroupMsgContent extends MessageContent {

    private String gid;
    private int gMsgType;
    private String msg;

    /**
     * Throws when "gid" is missing.
     */
    public GroupMsgContent(JSONObject json) throws JSONException {
        super(json);
        gid = json.getString("gid");
        gMsgType = json.optInt("gMsgType");
        msg = optString(json, "msg");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("gid", gid);
        json.put("gMsgType", gMsgType);
        json.put("msg", msg);
        return json;
    }

    public String getGid() {
        return gid;
    }

    public int getgMsgType() {
        return gMsgType;
    }
}
