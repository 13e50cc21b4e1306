/*
 * Parses JSON text into the IM message entities: each method turns its text into a JSONObject
 * through toObject and passes that object to one entity constructor. The content parsers take a
 * whole JSON string. The image, audio and video parsers instead read the msgBody of an already
 * parsed CommonMsgContent, and the voice parser reads its postRlt. Group notifications pick their
 * entity class from the gMsgType argument.
 */
package com.iflytek.cloud.im.utils;

import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperVerifyMsg;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.PostRltVoice;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns message JSON (a content, or a chat message's body) into the entity classes. Text that
 * is null or not a JSON object throws JSONException.
 */
public class ParseMsg {

    private ParseMsg() {
    }

    /**
     * Null text is refused here with a JSONException, so every parser fails with the same checked
     * exception whether the text is missing or malformed.
     */
    private static JSONObject toObject(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("no JSON text");
        }
        return new JSONObject(json);
    }

    public static CommonMsgContent parse2CommonContent(String json) throws JSONException {
        return new CommonMsgContent(toObject(json));
    }

    public static TipMsg parse2TipMsg(String json) throws JSONException {
        return new TipMsg(toObject(json));
    }

    public static OtherSideReadedNotifyMsg parse2OtherSideReadedNotifyMsg(String json) throws JSONException {
        return new OtherSideReadedNotifyMsg(toObject(json));
    }

    /**
     * Null when the message has no postRlt.
     */
    public static PostRltVoice parse2PostVoiceRlt(CommonMsgContent content) throws JSONException {
        String postRlt = content.getPostRlt();
        // An empty postRlt counts as absent, like null, and yields null instead of a parse error.
        if (postRlt == null || postRlt.length() == 0) {
            return null;
        }
        return new PostRltVoice(toObject(postRlt));
    }

    public static ImageMsg parse2ImageMsg(CommonMsgContent content) throws JSONException {
        // A content whose msgBody is null throws JSONException through toObject.
        return new ImageMsg(toObject(content.getMsgBody()));
    }

    public static AudioMsg parse2AudioMsg(CommonMsgContent content) throws JSONException {
        return new AudioMsg(toObject(content.getMsgBody()));
    }

    public static VideoMsg parse2VideoMsg(CommonMsgContent content) throws JSONException {
        return new VideoMsg(toObject(content.getMsgBody()));
    }

    /**
     * The class follows gMsgType (1 invite, 2 join request, 3 invite verify, else the plain
     * GroupMsgContent); a content without "gMsgType" takes the one given.
     */
    public static GroupMsgContent parse2GroupMsgContent(String json, int gMsgType) throws JSONException {
        JSONObject object = toObject(json);
        // A gMsgType already in the JSON is kept and only a missing one is filled from the
        // argument, so the built entity finds the key either way.
        if (!object.has("gMsgType")) {
            object.put("gMsgType", gMsgType);
        }
        // The class comes from the argument alone, not from the stored key: for example, gMsgType
        // 4 or 0 builds a plain GroupMsgContent.
        switch (gMsgType) {
            case 1:
                return new GroupOperInviteMsg(object);
            case 2:
                return new GroupOperJoinMsg(object);
            case 3:
                return new GroupOperVerifyMsg(object);
            default:
                return new GroupMsgContent(object);
        }
    }
}
