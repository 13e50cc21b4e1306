package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice attached to a text message with postType 1, from CommonMsgContent's "postRlt":
 * {"fid":...,"localName":...}. toString() is that JSON, with setLocalName written into it.
 */
public class PostRltVoice {

    private JSONObject json;

    public PostRltVoice(JSONObject json) {
        this.json = json;
    }

    public String getPostRlt_fid() {
        return json.isNull("fid") ? null : json.optString("fid");
    }

    public String getLocalName() {
        return json.isNull("localName") ? null : json.optString("localName");
    }

    public void setLocalName(String localName) {
        try {
            json.put("localName", localName);
        } catch (JSONException e) {
            // only a null key throws
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
