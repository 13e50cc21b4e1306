package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * An audio body: "name", "fid", "md5", "fmt", "size" and "dur" (seconds, two decimals).
 */
public class AudioMsg extends MessageBody {

    public AudioMsg(JSONObject json) {
        super(json);
    }
}
