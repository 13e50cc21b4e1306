package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video body: the JSON it was built from ("name","fid","md5","fmt","size","width","height",
 * "duration" and the thumbnail's "thumbName","thumbFid","thumbFmt","thumbMd5","thumbSize"). The
 * setters write into that same object, and msg2String() is its text.
 */
public class VideoMsg extends MessageBody {

    private JSONObject json;

    public VideoMsg(JSONObject json) {
        this.json = json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only a null key or a non-finite number throws
        }
    }

    private String get(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public void setHeight(int height) {
        put("height", height);
    }

    public void setWidth(int width) {
        put("width", width);
    }

    /**
     * Milliseconds, as the media metadata gives it.
     */
    public void setDuration(int duration) {
        put("duration", duration);
    }

    public String getFid() {
        return get("fid");
    }

    public void setFid(String fid) {
        put("fid", fid);
    }

    public String getThumbnailFid() {
        return get("thumbFid");
    }

    public void setThumbnailFid(String thumbFid) {
        put("thumbFid", thumbFid);
    }

    public String getName() {
        return get("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setThumbnailName(String thumbName) {
        put("thumbName", thumbName);
    }

    @Override
    public String msg2String() {
        return json.toString();
    }
}
