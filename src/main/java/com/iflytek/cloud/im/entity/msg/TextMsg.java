/*
 * Wraps text in a fresh JSON body, ready for CommonMsgContent's msgBody.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * A text body: {"text":...}.
 */
public class TextMsg extends MessageBody {

    public TextMsg(String text) {
        super(new JSONObject());
        put("text", text);
    }
}
