package com.iflytek.cloud.im;

/**
 * Error codes the SDK reports through its callbacks. They start at 20001 so they never clash
 * with the codes the server answers with (30005, 31014, 36001 ...), which some calls pass on as
 * they are.
 */
public class IMClientError {

    public static final int ERROR_NULL_PARAMETER = 20001;
    public static final int ERROR_PARAMETER = 20002;
    public static final int ERROR_FILE_NOT_FOUND = 20003;
    public static final int ERROR_FILE_TOO_BIG = 20004;
    public static final int ERROR_JSONEXCEPTION = 20005;
    public static final int ERROR_NETWORK = 20006;
    public static final int ERROR_LOGIN = 20007;
    public static final int ERROR_LOGOUT = 20008;
    public static final int ERROR_HTTPEXCEPTION = 20009;
    public static final int ERROR_ACCOUNT_ONLINE = 20010;
    public static final int ERROR_NULL_MSG = 20011;
    public static final int ERROR_NO_GROUPLIST = 20012;
    public static final int ERROR_CREATE_GROUP = 20013;
    public static final int ERROR_ADD_MEMBER = 20014;
    public static final int ERROR_JOIN_GROUP = 20015;
    public static final int ERROR_REMOVE_GROUP = 20016;
    public static final int ERROR_APPOINT_MANAGER = 20017;
    public static final int ERROR_HANDLE_GROUP_REQUEST = 20018;
    public static final int ERROR_GET_GROUP_INFO = 20019;
    public static final int ERROR_GET_GROUPLIST = 20020;
    public static final int ERROR_DOWNLOAD_FILE_EXCEPTION = 20021;

    private IMClientError() {
    }
}
