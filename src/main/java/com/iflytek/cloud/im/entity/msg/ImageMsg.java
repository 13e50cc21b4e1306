package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image body: the JSON it was built from ("text","name","fid","md5","fmt","size").
 * The setter writes into that same object, and msg2String() is its text.
 */
public class ImageMsg extends MessageBody {

    private JSONObject json;

    public ImageMsg(JSONObject json) {
        this.json = json;
    }

    /**
     * The local file name (the file's md5 once stored), or null.
     */
    public String getName() {
        return json.isNull("name") ? null : json.optString("name");
    }

    public void setName(String name) {
        try {
            json.put("name", name);
        } catch (JSONException e) {
            // only a null key throws
        }
    }

    /**
     * The storage file id, or null before the upload.
     */
    public String getFid() {
        return json.isNull("fid") ? null : json.optString("fid");
    }

    @Override
    public String msg2String() {
        return json.toString();
    }
}
