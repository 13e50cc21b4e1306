/*
 * Carries one chat message's fields on top of the shared message JSON: the JSON constructor reads
 * them back, toJson writes them after the base fields, and the setters fill an instance made with
 * the empty constructor before it is serialized.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message. On top of MessageContent's JSON: "msgType" (0 text, 1 image, 2 audio,
 * 3 video), "msgBody" (the MessageBody's msg2String() as a string), "postType", "enabledPush",
 * "ext" and the optional "postRlt".
 */
public class CommonMsgContent extends MessageContent {

    private int msgType;
    private String msgBody;
    private int postType;
    private boolean enabledPush;
    private String ext;
    private String postRlt;

    /**
     * Leaves every field at its default (0, false, null) until the setters fill it.
     */
    public CommonMsgContent() {
    }

    public CommonMsgContent(JSONObject json) {
        super(json);
        msgType = json.optInt("msgType");
        // A msgBody sent as a nested object rather than a string still arrives here as its JSON
        // text.
        msgBody = optString(json, "msgBody");
        postType = json.optInt("postType");
        // optBoolean gives false when enabledPush is absent, so a message read back without it has
        // push off.
        enabledPush = json.optBoolean("enabledPush");
        ext = optString(json, "ext");
        postRlt = optString(json, "postRlt");
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("msgType", msgType);
        json.put("msgBody", msgBody);
        json.put("postType", postType);
        json.put("enabledPush", enabledPush);
        // A null ext or postRlt is left out, so the constructor reads it back as null.
        json.put("ext", ext);
        json.put("postRlt", postRlt);
        return json;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public void setEnabledPush(boolean enabledPush) {
        this.enabledPush = enabledPush;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPostRlt() {
        return postRlt;
    }

    public void setPostRlt(String postRlt) {
        this.postRlt = postRlt;
    }
}
