/*
 * Turns one server group JSON into a plain object: the constructor reads each field once, toList
 * copies the uid arrays, and the getters return the stored values.
 */
package com.iflytek.cloud.im.entity.group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the server describes it: {"gid","gname","type","owner","members":[uid...],
 * "managers":[uid...],"maxusers","announcement","describe"}.
 */
public class Group {

    private String gid;
    private String gName;
    private int type;
    private String owner;
    private List<String> members;
    private List<String> managers;
    private int maxUsers;
    private String announcement;
    private String describe;

    /**
     * gid is required. Missing gname and owner read as "" (their columns are NOT NULL), missing
     * lists as empty, announcement and describe as null.
     */
    public Group(JSONObject json) throws JSONException {
        // getString throws JSONException when gid is absent, so no Group is built without one.
        gid = json.getString("gid");
        // isNull is true for an absent key and for an explicit JSON null alike.
        gName = json.isNull("gname") ? "" : json.optString("gname");
        // optInt gives 0 when the key is absent or not a number; maxusers reads the same way.
        type = json.optInt("type");
        owner = json.isNull("owner") ? "" : json.optString("owner");
        members = toList(json.optJSONArray("members"));
        managers = toList(json.optJSONArray("managers"));
        maxUsers = json.optInt("maxusers");
        announcement = json.isNull("announcement") ? null : json.optString("announcement");
        describe = json.isNull("describe") ? null : json.optString("describe");
    }

    /**
     * Copies each element as a string in array order; a null array yields an empty list, and a
     * getString failure ends the constructor.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    public String getGid() {
        return gid;
    }

    public String getgName() {
        return gName;
    }

    public int getType() {
        return type;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * The stored list itself is returned, so a caller's changes show in this Group.
     */
    public List<String> getMembers() {
        return members;
    }

    public List<String> getManagers() {
        return managers;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public String getDescribe() {
        return describe;
    }
}
