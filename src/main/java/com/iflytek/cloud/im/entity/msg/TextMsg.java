package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text body: {"text":...}.
 */
public class TextMsg extends MessageBody {

    private String text;

    public TextMsg(String text) {
        this.text = text;
    }

    @Override
    public String msg2String() {
        JSONObject json = new JSONObject();
        try {
            json.put("text", text);
        } catch (JSONException e) {
            // only a null key throws
        }
        return json.toString();
    }
}
