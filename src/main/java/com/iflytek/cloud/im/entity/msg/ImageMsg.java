package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * An image body: "text", "name", "fid", "md5", "fmt" and "size".
 */
public class ImageMsg extends MessageBody {

    public ImageMsg(JSONObject json) {
        super(json);
    }
}
