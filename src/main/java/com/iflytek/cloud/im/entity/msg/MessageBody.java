package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a chat message: a JSON object whose text, msg2String(), goes into
 * CommonMsgContent's "msgBody". Setters write into that same object. Bodies that carry a file
 * (image, audio, video) keep its local "name" (the file's md5 once stored) and its storage "fid".
 */
public abstract class MessageBody {

    protected final JSONObject json;

    protected MessageBody(JSONObject json) {
        this.json = json;
    }

    /**
     * The value as text, or null when missing.
     */
    protected String get(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    protected void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only a null key or a non-finite number throws
        }
    }

    public String getName() {
        return get("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getFid() {
        return get("fid");
    }

    public String msg2String() {
        return json.toString();
    }
}
