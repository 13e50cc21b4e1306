package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part every message shares. toString() is the JSON sent as a message's content:
 * {"cMsgID","sender","receiver","recvType","seqID","sendTime"}; subclasses add their fields.
 * hasRead, state and otherSideRead are local only: they live in database columns and are not in
 * the JSON.
 */
public class MessageContent {

    private String cMsgID;
    private String sender;
    private String receiver;
    // 0 person, 1 group
    private int recvType;
    private long seqID;
    // seconds
    private long sendTime;
    private int hasRead;
    // 0 failed/not sending, 1 sending, 2 sent, 3 received
    private int state;
    private int otherSideRead;

    public MessageContent() {
    }

    /**
     * Reads the shared fields back; a missing text field stays null, a missing number 0.
     */
    public MessageContent(JSONObject json) {
        cMsgID = optString(json, "cMsgID");
        sender = optString(json, "sender");
        receiver = optString(json, "receiver");
        recvType = json.optInt("recvType");
        seqID = json.optLong("seqID");
        sendTime = json.optLong("sendTime");
    }

    /**
     * The value as text, or null when the key is missing or JSON null. An object or array value
     * comes back as its JSON text.
     */
    protected static String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.opt(key).toString();
    }

    /**
     * The JSON of this message; subclasses put their own fields on top. Null fields are left out.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cMsgID", cMsgID);
        json.put("sender", sender);
        json.put("receiver", receiver);
        json.put("recvType", recvType);
        json.put("seqID", seqID);
        json.put("sendTime", sendTime);
        return json;
    }

    /**
     * What the CONTENT column keeps: the same JSON as toString().
     */
    public String local2String() {
        return toString();
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public String getCMsgID() {
        return cMsgID;
    }

    public void setcMsgID(String cMsgID) {
        this.cMsgID = cMsgID;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public int getRecvType() {
        return recvType;
    }

    public void setRecvType(int recvType) {
        this.recvType = recvType;
    }

    public long getSeqID() {
        return seqID;
    }

    public void setSeqID(long seqID) {
        this.seqID = seqID;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getHasRead() {
        return hasRead;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOtherSideRead() {
        return otherSideRead;
    }

    public void setOtherSideRead(int otherSideRead) {
        this.otherSideRead = otherSideRead;
    }
}
