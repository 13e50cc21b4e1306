package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of everything on the long connection and in sync answers:
 * {"cmd","serviceType","version","appid","deviceType","content":{...}}. content is a JSON object
 * on the wire and is held here as that object's JSON text.
 */
public class ImMessage {

    private int cmd;
    private int serviceType;
    private String version;
    private String appid;
    private int deviceType;
    private String content;

    /**
     * Throws when content is not a JSON object's text.
     */
    public String json2String() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cmd", cmd);
        json.put("serviceType", serviceType);
        json.put("version", version);
        json.put("appid", appid);
        json.put("deviceType", deviceType);
        if (content != null) {
            json.put("content", new JSONObject(content));
        }
        return json.toString();
    }

    /**
     * Fills this message from its JSON. cmd and serviceType are required; content may also come
     * as a string holding the JSON text.
     */
    public void getMessageObject(JSONObject json) throws JSONException {
        cmd = json.getInt("cmd");
        serviceType = json.getInt("serviceType");
        version = json.isNull("version") ? null : json.optString("version");
        appid = json.isNull("appid") ? null : json.optString("appid");
        deviceType = json.optInt("deviceType");
        content = json.isNull("content") ? null : json.get("content").toString();
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
