package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * A video body: the JSON it was built from ("name","fid","md5","fmt","size","width","height",
 * "duration" and the thumbnail's "thumbName","thumbFid","thumbFmt","thumbMd5","thumbSize").
 */
public class VideoMsg extends MessageBody {

    public VideoMsg(JSONObject json) {
        super(json);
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

    public void setFid(String fid) {
        put("fid", fid);
    }

    public String getThumbnailFid() {
        return get("thumbFid");
    }

    public void setThumbnailFid(String thumbFid) {
        put("thumbFid", thumbFid);
    }

    public String getThumbnailName() {
        return get("thumbName");
    }

    public void setThumbnailName(String thumbName) {
        put("thumbName", thumbName);
    }
}
