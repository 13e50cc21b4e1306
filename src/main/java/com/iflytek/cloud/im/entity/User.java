package com.iflytek.cloud.im.entity;

/**
 * A user as imported into the IM service. props and icon may be empty.
 */
public class User {

    private String uid;
    private String name;
    private String props;
    private String icon;

    public User(String uid, String name, String props, String icon) {
        this.uid = uid;
        this.name = name;
        this.props = props;
        this.icon = icon;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getProps() {
        return props;
    }

    public String getIcon() {
        return icon;
    }
}
