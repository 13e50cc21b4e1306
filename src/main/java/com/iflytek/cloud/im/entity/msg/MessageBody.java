package com.iflytek.cloud.im.entity.msg;

/**
 * The body of a chat message. msg2String() is what goes into CommonMsgContent's "msgBody".
 */
public abstract class MessageBody {

    public abstract String msg2String();
}
