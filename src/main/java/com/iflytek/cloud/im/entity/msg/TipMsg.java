package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tip shown in a conversation, stored like a chat message (local2String() is its CONTENT).
 * Its JSON adds "tipType" (never 0: a CONTENT with tipType 0 or none reads as a
 * CommonMsgContent) and "tipContent".
 */
public class TipMsg extends MessageContent {

    private int tipType;
    private String tipContent;

    public TipMsg(JSONObject json) {
        super(json);
        tipType = json.optInt("tipType");
        tipContent = optString(json, "tipContent");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("tipType", tipType);
        json.put("tipContent", tipContent);
        return json;
    }
}
