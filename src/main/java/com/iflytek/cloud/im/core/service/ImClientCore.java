/*
 * Runs the core of an Android instant-messaging client. The constructor prepares preferences, the
 * database, cloud storage, the device id, a network service, the message store and the connection.
 * After that, most public calls check login state and network, then run one HTTP request on a new
 * thread and answer through SessionInfo.reportResult or reportError. Login goes importUser, then
 * loginWithUid, then the persistent connection, and incoming packets go to MessageStore. startSync
 * pulls missed personal and group messages in rounds and needs groupList, which only a successful
 * getGroupList fills. Session values live in static SessionInfo fields and are shared by every
 * call, alongside file download, PCM recording, playback and analytics.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.exception.HttpException;
import com.iflytek.cloud.im.core.util.AppIdUtil;
import com.iflytek.cloud.im.core.util.ClientInfoUtil;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.NetworkUtil;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.core.util.ThreadPoolUtil;
import com.iflytek.cloud.im.core.util.http.HttpHelper;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.PostRltVoice;
import com.iflytek.cloud.im.entity.msg.VideoMsg;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.listener.SyncListener;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmConfig;
import com.iflytek.cloud.im.record.PcmRecorder;
import com.iflytek.cloud.im.utils.MessageBuilder;
import com.iflytek.cloud.im.utils.ParseMsg;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.sunflower.FlowerCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现了客户端主要的功能，包括登录、登出、传输消息、消息同步，创建群组、加入群组、退出群组，删除群组功能。
 */
public class ImClientCore extends BaseClientCore {

    /**
     * Application context used for preferences, network checks, services, storage, client info and
     * every analytics event.
     */
    private Context context;
    /**
     * Created lazily by startRecording and set back to null by releaseRecorder, so a stop followed
     * by a start builds a fresh recorder.
     */
    private PcmRecorder recorder = null;
    /**
     * Holds the player from the latest startPlaying; each new startPlaying stops and replaces it,
     * so at most one player is kept here.
     */
    private AudioPlayer player = null;
    /**
     * Filled only by a successful getGroupList; while it is null, fetchSyncMessages returns null
     * and startSync reports ERROR_NO_GROUPLIST.
     */
    private List<Group> groupList;
    /**
     * Replaced by a new fetcher on every fetchDeviceId call; the background request reads this
     * field when it runs.
     */
    private DeviceIdFetcher deviceIdFetcher;
    /**
     * Thread of the most recent startSync call; onReconnected starts a new sync only when this
     * exists and has finished, so nothing is synced on reconnect before the first explicit
     * startSync.
     */
    private Thread syncThread;
    /**
     * The instance itself; initComponents holds it while fetching the device id.
     */
    private Object lock = this;
    /**
     * Time of the last sync that delivered messages to its listener; onReconnected skips a new
     * sync within 10 seconds of it. Failed syncs leave it unchanged.
     */
    private long lastSyncTime;
    /**
     * Built once in initComponents; downloadFile sets its download path before each download, so
     * the path belongs to the most recent call.
     */
    private CloudStorage cloudStorage;

    /**
     * Order matters here: SessionInfo.appId is set first because initAnalytics, run last, passes
     * it to FlowerCollector. MessageStore is initialized before the connection so that
     * MessageStore.getInstance(), used by onPacket, has an instance once packets arrive.
     */
    public ImClientCore(Context context) {
        this.context = context;
        SessionInfo.appId = getAppId();
        initComponents();
        MessageStore.init(context);
        // 建立连接
        ConnectionManager.init(context, this);
        LogDebug.d("IMClientCore", "Create MClientCore over, CurrentUid = " + SessionInfo.uid
                + " DeviceID = " + SessionInfo.deviceId + " AppID = " + SessionInfo.appId);
        initAnalytics();
    }

    /**
     * Reads the application id from the context through AppIdUtil; importUser, loginWithUid and
     * checkLoginState call it again to refill an empty SessionInfo.appId.
     */
    private String getAppId() {
        return AppIdUtil.getAppId(context);
    }

    /**
     * Hands every incoming packet straight to MessageStore, which does all parsing and storage.
     */
    @Override
    public void onPacket(final RequestPacket request) {
        MessageStore.getInstance().handlePacket(request);
    }

    /**
     * After the base class handles the closed connection, the ConnectionManager singleton is
     * closed as well.
     */
    @Override
    public void onConnectionClosed() {
        super.onConnectionClosed();
        ConnectionManager.getInstance().close();
    }

    /**
     * Resyncs after a reconnect, but only when a sync has run before, it has finished, and the
     * last successful one is more than 10 seconds old. Example: success at t=0, reconnect at t=8s
     * skips; reconnect at t=12s starts a sync.
     */
    @Override
    public void onReconnected() {
        super.onReconnected();
        if (syncThread != null && !syncThread.isAlive()) {
            // 防止短时间内重复sync
            if (System.currentTimeMillis() - lastSyncTime > 10000L) {
                // Synced messages are saved one by one through MessageStore; a failed sync is only
                // logged, and lastSyncTime stays old so the next reconnect may try again.
                startSync(new SyncListener() {
                    @Override
                    public void onMessages(MessageContent... messages) {
                        for (MessageContent message : messages) {
                            LogDebug.e("IMClientCore", "reconnectSuccess and save msg");
                            MessageStore.getInstance().saveMessage(message);
                        }
                    }

                    @Override
                    public void onFailed(String reason, int errorId) {
                        LogDebug.e("IMClientCore", "sync msg failed after reconnect success");
                    }
                });
            }
        }
    }

    /**
     * Fails every message waiting for an answer: each is removed from pendingMessages and, if a
     * callback was registered under its client message id, that callback is removed and receives
     * ERROR_NETWORK with that id.
     */
    @Override
    public void onNetworkError(Exception e) {
        super.onNetworkError(e);
        // Messages sent without a callback, such as read receipts, are just dropped from the
        // pending list; a message whose content fails to parse is dropped without notifying
        // anyone.
        for (ImMessage msg : SessionInfo.pendingMessages) {
            SessionInfo.pendingMessages.remove(msg);
            try {
                MessageContent content = ParseMsg.parse2CommonContent(msg.getContent());
                SendMessageCallback callback = SessionInfo.pendingCallbacks.get(content.getCMsgID());
                if (callback != null) {
                    SessionInfo.pendingCallbacks.remove(content.getCMsgID());
                    SessionInfo.reportError(callback, IMClientError.ERROR_NETWORK, content.getCMsgID());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        // PreferenceUtil must be ready first because the next line reads CURRENT_USER_ID from it;
        // with no stored user, the database is opened with an empty id until a login reinitializes
        // it.
        PreferenceUtil.init(context);
        DatabaseHelper.init(context, PreferenceUtil.getInstance().getString("CURRENT_USER_ID", ""));
        // 初始化CloudStorage
        cloudStorage = CloudStorage.createCloudStorage(context, AppIdUtil.getAppId(context));
        // 采集设备信息
        FileUtil.collectDeviceInfo(context);
        // The device id lookup runs while holding this instance's monitor; the other callers of
        // fetchDeviceId do not take it.
        synchronized (lock) {
            fetchDeviceId();
        }
        // FileConstant.init comes after this and sets the storage directories that downloadFile
        // later reads.
        startNetworkService();
        // 获得文件存储路径
        FileConstant.init(context);
    }

    /**
     * 获取deviceId
     */
    private void fetchDeviceId() {
        // 获取deviceId
        deviceIdFetcher = new DeviceIdFetcher(context, "http://push.example/login.do");
        // With a stored device id, deviceId and sid are set right away to the same value. Without
        // one, the request runs on the thread pool, so callers such as loginWithUid and
        // checkLoginState, which test SessionInfo.deviceId right after calling this, usually still
        // see it empty on that call and only succeed on a later one.
        if (deviceIdFetcher.hasDeviceId()) {
            LogDebug.d("IMClientCore", "did = " + deviceIdFetcher.getDeviceId());
            SessionInfo.deviceId = deviceIdFetcher.getDeviceId();
            // 将设备号和sessionId设置为相同的值
            SessionInfo.sid = SessionInfo.deviceId;
        } else {
            LogDebug.d("IMClientCore", "no did");
            // On success the callback sets deviceId and sid to the returned did, ignoring the
            // returned sid; on failure nothing changes and only a log line is written.
            ThreadPoolUtil.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    deviceIdFetcher.requestDeviceId("", new DeviceIdFetcher.DeviceIdCallback() {

                        @Override
                        public void onSuccess(String did, String sid) {
                            // 获取deviceId成功
                            LogDebug.d("IMClientCore", "onGetDidSuccess | did = " + did + ", sid = " + sid);
                            SessionInfo.deviceId = did;
                            SessionInfo.sid = SessionInfo.deviceId;
                        }

                        @Override
                        public void onFailed() {
                            // 获取deviceId失败
                            LogDebug.d("IMClientCore", "onGetDidFailed");
                        }
                    });
                }
            });
            // Recorded each time no stored device id was found, whether or not the background
            // request later succeeds.
            FlowerCollector.onEvent(context, "token");
        }
    }

    /**
     * 启动网络监控服务
     */
    private void startNetworkService() {
        // Starts a service inside this app's own package by action name; setPackage keeps the
        // intent from reaching another package.
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("NetworkStateChangeService");
        context.startService(intent);
    }

    /**
     * (将用户导入到IM)
     *
     * @param user     {@link User}
     * @param relogin  传给登录请求的标志
     * @param token    授权密钥
     * @param callback {@link ResultCallback<String>} 获取用户id结果回调接口
     */
    public void importUser(final User user, final boolean relogin, final String token,
                           final ResultCallback callback) {
        // Bad input is reported on the caller's thread through callback.onError: a null user, an
        // empty name or an empty uid gives ERROR_PARAMETER. The callback itself must not be null.
        if (user == null || TextUtils.isEmpty(user.getName()) || TextUtils.isEmpty(user.getUid())) {
            callback.onError(IMClientError.ERROR_PARAMETER);
        } else {
            // The whole import and the following login run on this one new thread, since
            // loginWithUid makes blocking HTTP calls.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Token, uid and appId are stored in SessionInfo before the request is built,
                    // and they stay set even if the import then fails.
                    SessionInfo.token = token;
                    SessionInfo.uid = user.getUid();
                    SessionInfo.appId = getAppId();
                    HttpRequest request = RequestBuilder.buildImportUserRequest(user);
                    try {
                        String result = HttpHelper.execute(request);
                        // An empty response calls onError directly and returns before the
                        // analytics event, so no login event is recorded for it.
                        if (TextUtils.isEmpty(result)) {
                            callback.onError(IMClientError.ERROR_PARAMETER);
                            return;
                        } else {
                            JSONObject jsonObject = new JSONObject(result);
                            map.put("login_info", result);
                            if (jsonObject.has("ret")) {
                                int resultCode = jsonObject.getInt("ret");
                                // Both 0 and 31014 lead on to loginWithUid with the same
                                // arguments; any other ret goes back to the caller as the error
                                // code unchanged.
                                if (resultCode == 0
                                        || resultCode == 31014) {
                                    loginWithUid(user.getUid(), relogin, token, callback);
                                } else {
                                    map.put("login_error", String.valueOf(resultCode));
                                    // 如果加入失败，就将结果返回给用户
                                    SessionInfo.reportError(callback, resultCode);
                                }
                            } else {
                                // A response without ret is treated as a login failure and returns
                                // before the analytics event.
                                LogDebug.e("IMClientCore", "login failed reponse ret null");
                                SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                                return;
                            }
                        }
                    } catch (HttpException e) {
                        map.put("login_error", e.getCause().toString());
                        SessionInfo.reportError(callback, IMClientError.ERROR_HTTPEXCEPTION);

                    } catch (JSONException e) {
                        // String.valueOf writes the text null into the event when the JSON
                        // exception has no cause.
                        map.put("login_error", String.valueOf(e.getCause()));
                        SessionInfo.reportError(callback, IMClientError.ERROR_JSONEXCEPTION);
                    }
                    // Reached after a login attempt, a non-zero ret or a caught exception; the map
                    // carries login_info with the raw response and login_error when there is one.
                    FlowerCollector.onEvent(context, "login", map);
                }
            }).start();
        }
    }

    /**
     * (登录验证)
     *
     * @param uid      {@link String} 用户id
     * @param relogin  传给登录请求的标志
     * @param callback {@link ResultCallback <String>} 获取用户id结果回调接口
     * @param token    授权密钥
     */
    private void loginWithUid(String uid, boolean relogin, String token, final ResultCallback<String> callback) {
        // 检查appId是否有效
        if (TextUtils.isEmpty(SessionInfo.appId)) {
            // This method makes a blocking HTTP call and is reached only from importUser's worker
            // thread. A missing appId or device id is reported as ERROR_LOGIN.
            SessionInfo.appId = getAppId();
            // A device id that is still missing after this call usually means the background
            // request started by fetchDeviceId has not finished, so the login fails with
            // ERROR_LOGIN and the caller has to try again.
            if (TextUtils.isEmpty(SessionInfo.appId)) {
                LogDebug.e("IMClientCore", "appid is null");
                SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                return;
            }
        }
        // 检查did和sid是否有效
        if (TextUtils.isEmpty(SessionInfo.deviceId) || TextUtils.isEmpty(SessionInfo.sid)) {
            // May start a background device id request; the check right after it reads SessionInfo
            // at once and does not wait for that request.
            fetchDeviceId();
            if (TextUtils.isEmpty(SessionInfo.deviceId) || TextUtils.isEmpty(SessionInfo.sid)) {
                LogDebug.e("IMClientCore", "did or sid is null");
                SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                return;
            }
        }
        if (!TextUtils.isEmpty(token)) {
            SessionInfo.token = token;
            // 判断连接是否可用.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(callback, IMClientError.ERROR_NETWORK);
                return;
            } else {
                // The session id is reset to the device id and handed to ConnectionManager before
                // the login request, so the connection opened on success uses the same sid.
                SessionInfo.sid = SessionInfo.deviceId;
                ConnectionManager.getInstance().setSid(SessionInfo.sid);
                SessionInfo.uid = uid;
                try {
                    // The boolean from ClientInfoUtil is passed to the login request together with
                    // the relogin flag.
                    boolean isTablet = ClientInfoUtil.getClientInfo(context);
                    String result = HttpHelper.execute(RequestBuilder.buildLoginRequest(isTablet, relogin));
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("ret")) {
                            int loginResult = jsonObject.getInt("ret");
                            // On ret 0, the uid is stored as CURRENT_USER_ID so checkLoginState
                            // can restore it later, and the database is reopened for that uid. The
                            // connection then gets the caller's callback, so the final success or
                            // failure of the login is reported from there.
                            if (loginResult == 0) {
                                PreferenceUtil.getInstance().putString("CURRENT_USER_ID", uid); // 登录成功
                                DatabaseHelper.init(context, uid);
                                ConnectionManager.getInstance().connect(callback);
                            } else if (loginResult == 36001) {
                                LogDebug.e("IMClientCore", "login failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(callback, IMClientError.ERROR_ACCOUNT_ONLINE);
                            } else {
                                LogDebug.e("IMClientCore", "login failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                            }
                        } else {
                            LogDebug.e("IMClientCore", "login failed reponse ret null");
                            SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building, sending or parsing the login request ends as
                    // ERROR_LOGIN.
                    LogDebug.e("IMClientCore", "login failed", e);
                    SessionInfo.reportError(callback, IMClientError.ERROR_LOGIN);
                }
            }
        } else {
            // The token is checked only after appId and device id, so an empty token can still
            // trigger a device id request before failing with ERROR_PARAMETER.
            SessionInfo.reportError(callback, IMClientError.ERROR_PARAMETER);
        }
    }

    /**
     * 登出授权
     *
     * @param logoutCallback <ResultCallback> 响应结果回调接口
     */
    public void logout(final ResultCallback<String> logoutCallback, final boolean pushOff) {
        // Login state and network are checked on the caller's thread; only the logout request
        // itself runs on the new thread.
        if (!checkLoginState()) {
            SessionInfo.reportError(logoutCallback, IMClientError.ERROR_LOGOUT);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(context)) {
            SessionInfo.reportError(logoutCallback, IMClientError.ERROR_NETWORK);
            return;
        }
        // Collects logout_result and logout_error for the single "logout" analytics event sent at
        // the end of the thread.
        final HashMap<String, String> map = new HashMap<String, String>();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // pushOff and the client info flag are both part of the logout request.
                    HttpRequest request = RequestBuilder.buildLogoutRequest(pushOff, ClientInfoUtil.getClientInfo(context));
                    String result = HttpHelper.execute(request);
                    JSONObject jsonObject = new JSONObject(result);
                    map.put("logout_result", result);
                    // Only ret 0 counts as success, and then ConnectionManager.logout gets the
                    // callback and reports the outcome. A missing ret, a non-zero ret, a null or
                    // malformed response, or any other exception all end as ERROR_LOGOUT.
                    if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                        // 登出成功
                        ConnectionManager.getInstance().logout(logoutCallback);
                        map.put("logout_error", "0");
                    } else {
                        LogDebug.w("IMClientCore", "logout failed reponse ret "
                                + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                        SessionInfo.reportError(logoutCallback, IMClientError.ERROR_LOGOUT);
                        map.put("logout_error", String.valueOf(IMClientError.ERROR_LOGOUT));
                    }
                } catch (Exception e) {
                    LogDebug.e("IMClientCore", "logout failed", e);
                    SessionInfo.reportError(logoutCallback, IMClientError.ERROR_LOGOUT);
                    map.put("logout_error", String.valueOf(IMClientError.ERROR_LOGOUT));
                }
                FlowerCollector.onEvent(context, "logout", map);
            }
        }).start();
    }

    /**
     * 发送消息
     *
     * @param msg
     * @param timeout
     * @throws JSONException
     */
    private void sendMessage(ImMessage msg, long timeout, SendMessageCallback<String> callback) throws JSONException {
        //timeout 超时不低于1秒
        if (timeout < 1000) {
            // Sends one message over the persistent connection. The timeout is clamped to at least
            // one second: 500 becomes 1000, while 3000 stays 3000.
            timeout = 1000;
        }

        // The client message id from the parsed content keys both the database state and the
        // pending callback; a JSONException here is thrown to the caller before any state changes.
        MessageContent content = ParseMsg.parse2CommonContent(msg.getContent());
        MessageDatabase.getInstance().updateMessageState(content.getCMsgID(), 1);
        HttpRequest request;
        try {
            LogDebug.d("IMClientCore", "sendMsg start msg = " + msg.json2String());
            // 创建要发送的消息
            request = RequestBuilder.buildMsgRequest(msg);
        } catch (Exception e) {
            MessageDatabase.getInstance().updateMessageState(content.getCMsgID(), 0);
            LogDebug.e("IMClientCore", "sendMsg failed: ", e);
            if (callback != null) {
                SessionInfo.reportError(callback, IMClientError.ERROR_JSONEXCEPTION, content.getCMsgID());
            }
            return;
        }
        // The message joins pendingMessages before it is handed to ConnectionManager, so
        // onNetworkError can fail it even while it is in flight.
        SessionInfo.pendingMessages.add(msg);
        // Only non-null callbacks are registered; a second message with the same client id
        // replaces the earlier callback.
        if (callback != null) {
            SessionInfo.pendingCallbacks.put(content.getCMsgID(), callback);
        }
        // ConnectionManager gets the message, the request, the clamped timeout, the parsed content
        // and the callback, and the send result comes from there.
        ConnectionManager.getInstance().sendMessage(msg, request, timeout, content, callback);
        try {
            System.gc();
        } catch (Exception e) {
            LogDebug.e("IMClientCore", "gc failed");
        }
    }

    /**
     * 发送消息
     *
     * @param messageContent       {@link MessageContent} 发送出去的消息
     * @param timeout              {@code long} 超时时间
     * @param sendMessageCallback <SendMessageCallback<String>> 消息发送结果回调
     */
    public void sendContent(MessageContent messageContent, long timeout,
                            SendMessageCallback<String> sendMessageCallback) {
        // 只有当用户的登录过
        if (!checkLoginState()) {
            // When no uid, appId or device id can be restored, the callback gets onFaile with id
            // "0" and ERROR_NULL_PARAMETER on the caller's thread.
            LogDebug.e("IMClientCore", "some parameter is not normal");
            sendMessageCallback.onFaile("0", IMClientError.ERROR_NULL_PARAMETER);
            return;
        } else {
            // 补全sendMessage的参数
            messageContent.setSender(SessionInfo.uid);
            // The sender is set to the current uid before the content is turned into a string, so
            // the outgoing message body always names the logged-in user.
            ImMessage msg = MessageBuilder.buildGeneralMessage(ClientInfoUtil.getClientInfo(context), SessionInfo.appId,
                    messageContent.toString());
            // A null message from MessageBuilder is reported as ERROR_NULL_MSG with id "0" and
            // nothing is sent.
            if (msg == null) {
                sendMessageCallback.onFaile("0", IMClientError.ERROR_NULL_MSG);
            } else {
                try {
                    sendMessage(msg, timeout, sendMessageCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a read receipt for one chat and sends it through sendMessage without a callback, so
     * it is tracked in pendingMessages but nobody is told its result. An empty or null chatId
     * sends nothing.
     */
    private void sendReadReceipt(String chatId, boolean isChatRoom, int type, long seqId, long timeout) {

        // The timeout passes through the same one-second minimum as other messages.
        LogDebug.d("IMClientCore", "send read receipt, chatId = " + chatId);
        // chatId为空则不发送
        if (!TextUtils.isEmpty(chatId)) {
            // 创建专门发送已读消息的MessageContent
            MessageContent messageContent = MessageBuilder.buildReadReceiptContent(type, chatId, seqId);
            // 根据上面的消息构建ImMessage
            ImMessage msg = MessageBuilder.buildReadReceiptMessage(ClientInfoUtil.getClientInfo(context), SessionInfo.appId,
                    messageContent.toString());
            try {
                // 发送已读消息
                sendMessage(msg, timeout, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out which chat a message belongs to and sends a read receipt for it, carrying the
     * message's seqId and receive type.
     */
    public void sendReadReceiptOf(MessageContent content, long timeout) {
        boolean isChatRoom = false;
        int type = 0;
        String chatId = null;

        if (content instanceof GroupMsgContent) {
            isChatRoom = true;
        }

        // With receive type 1 the chat is always the receiver. Otherwise it is the other party:
        // for the current user "u1", a message from "u2" to "u1" gives chatId "u2", and one from
        // "u1" to "u2" also gives "u2".
        type = content.getRecvType();
        if (type == 1) {
            chatId = content.getReceiver();
        } else {
            // getSender must not be null here, since equals is called on it.
            if (content.getSender().equals(SessionInfo.getUid())) {
                chatId = content.getReceiver();
            } else {
                chatId = content.getSender();
            }
        }

        sendReadReceipt(chatId, isChatRoom, type, content.getSeqID(), timeout);
    }

    /**
     * Each call starts a new thread and replaces syncThread, so onReconnected only watches the
     * latest one. On success the listener gets every synced message in one array, lastSyncTime is
     * updated, and then the groups' read seqIds are fetched.
     */
    public void startSync(final SyncListener listener) {
        LogDebug.d("IMClientCore", "Sync Msg Method invoke");
        // The thread's body also records a "syncMsg" analytics event whose sync_error is "0" or
        // the reported error code.
        syncThread = new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<String, String>();
                try {
                    // A null list means groupList was never loaded; it is reported as
                    // ERROR_NO_GROUPLIST with a Chinese reason text.
                    List<MessageContent> messages = fetchSyncMessages();
                    if (messages != null) {
                        listener.onMessages(messages.toArray(new MessageContent[messages.size()]));
                        // 将同步时间改为当前系统时间
                        lastSyncTime = System.currentTimeMillis();
                        // Group read seqIds are fetched after the listener has the messages;
                        // failures there are only printed and do not change the reported success.
                        syncGroupSeqIDs();
                        map.put("sync_error", "0");
                    } else {
                        map.put("sync_error", String.valueOf(IMClientError.ERROR_NO_GROUPLIST));
                        listener.onFailed("群组列表为空", IMClientError.ERROR_NO_GROUPLIST);
                    }
                } catch (JSONException e) {
                    // JSON and HTTP failures are reported with the text "IMClientCore" as the
                    // reason and the matching error code.
                    listener.onFailed("IMClientCore", IMClientError.ERROR_JSONEXCEPTION);
                    map.put("sync_error", String.valueOf(IMClientError.ERROR_JSONEXCEPTION));
                } catch (HttpException e) {
                    listener.onFailed("IMClientCore", IMClientError.ERROR_HTTPEXCEPTION);
                    map.put("sync_error", String.valueOf(IMClientError.ERROR_HTTPEXCEPTION));
                }
                FlowerCollector.onEvent(context, "syncMsg", map);
            }
        });
        // The thread name is fixed, so several sync threads from repeated calls all share it.
        syncThread.setName("connect");
        syncThread.start();

    }

    /**
     * 消息同步<br/>
     * 根据本地保存的seqid请求同步的消息，然后返回同步的消息列表。
     *
     * @return List<MessageContent> 同步的消息列表
     * @throws JSONException   json解析出错异常
     * @throws HttpException   http连接出错异常
     */
    private List<MessageContent> fetchSyncMessages() throws JSONException, HttpException {

        // Maps each group id to a list of one or two seqIds: the stored start seqId, then the
        // lowest seqId received for that group so far. It is sent with every request through
        // buildSyncSeqs.
        Map<String, List<Long>> seqIdsPair;
        List<MessageContent> messageList = new ArrayList<MessageContent>();
        List<String> gids = null;
        // 先取本地保存的seqId,再取服务器保存的seqId
        if (groupList != null) {
            gids = new ArrayList<String>();
            seqIdsPair = new HashMap<String, List<Long>>();
            // The first request also carries personal messages and every known group; later rounds
            // only ask again for groups flagged as incomplete.
            boolean newLogin = true;
            // The loop keeps requesting until the server sends an empty groupsMsgs object or a
            // non-zero ret, or no group is left to ask for again. Only the first pass (newLogin
            // true) sends every known group with its stored seqId and reads personal messages.
            // Later passes ask only for the groups that the previous response marked with
            // empty == 0.
            do {
                // The personal start point is the larger of the local and server seqIds; for
                // example local 120 and server 135 give 135. It is read again on every round.
                long localSeqId = MessageDatabase.getInstance().getLocalSeqId();
                long serverSeqId = MessageDatabase.getInstance().getServerSeqId();
                localSeqId = localSeqId > serverSeqId ? localSeqId : serverSeqId;
                // Only the first round fills gids from groupList, each group paired with its
                // stored seqId, such as g1 -> [50].
                if (newLogin) {//新登录的情况才会去同步群消息的seq id
                    // 加入群聊消息群组id
                    for (Group group : groupList) {
                        String gid = group.getGid();
                        gids.add(gid);
                        List<Long> groupSeqPair = new ArrayList<Long>();
                        groupSeqPair.add(MessageDatabase.getInstance().getGroupSeqId(gid));
                        seqIdsPair.put(gid, groupSeqPair);
                    }
                }

                // 构造请求
                HttpRequest httpRequest = RequestBuilder.buildSyncRequest(localSeqId, buildSyncSeqs(gids, seqIdsPair),
                        newLogin);
                // 发送同步请求给服务器，获取json格式String
                JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                // A response without syncResponse adds no messages and leaves gids empty, so the
                // loop stops at the checks below.
                JSONObject syncResponse = jsonObject.optJSONObject("syncResponse");
                // 需要重新sync的群组id集合
                gids.clear();
                if (syncResponse != null) {
                    // 加入个人消息
                    if (newLogin) {
                        // Personal messages are read only on the first round; a missing msgs array
                        // is printed and skipped, and group messages are still read.
                        if (syncResponse.has("userMsgs")) {
                            JSONObject userMsgs = syncResponse.getJSONObject("userMsgs");
                            try {
                                parseSyncMessages(userMsgs.getJSONArray("msgs"), messageList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 加入群消息
                    if (syncResponse.has("groupsMsgs")) {
                        JSONObject groupsMsgs = syncResponse.getJSONObject("groupsMsgs");
                        // An empty groupsMsgs object ends the loop at once, before the ret check,
                        // and everything collected so far is returned.
                        if (!groupsMsgs.keys().hasNext()) {
                            break;
                        }
                        // 加入个群组消息
                        Iterator<String> keys = groupsMsgs.keys();
                        // Handles each group in the response. A group absent from the map is given
                        // its stored seqId first, so it ends up with a pair like the others.
                        while (keys.hasNext()) {
                            String gid = keys.next();
                            JSONObject object = groupsMsgs.getJSONObject(gid);
                            long syncGroupSeqId = 0;
                            JSONArray msgs;
                            // A group entry without a msgs array stops reading the remaining
                            // groups of this response, but the loop can still go on if earlier
                            // groups asked for another round.
                            try {
                                msgs = object.getJSONArray("msgs");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                break;
                            }
                            // Returns the lowest seqId in the batch; an empty msgs array throws a
                            // JSONException that ends the whole sync.
                            syncGroupSeqId = parseSyncMessages(msgs, messageList);
                            List<Long> seqPair = seqIdsPair.get(gid);
                            // A group missing from the cached group list starts from its stored seqId.
                            if (seqPair == null) {
                                seqPair = new ArrayList<Long>();
                                seqPair.add(MessageDatabase.getInstance().getGroupSeqId(gid));
                            }
                            // A second value is set only when it is 0 or larger than the new
                            // lowest seqId. Example with start 50: lowest 80 gives [50, 80]; a
                            // later 65 gives [50, 65]; a later 70 keeps [50, 65].
                            if (seqPair.size() == 2
                                    && (syncGroupSeqId < seqPair.get(1) || seqPair.get(1) == 0)) {
                                seqPair.remove(1);
                                // 记录该群需要同步的seqId
                                seqPair.add(syncGroupSeqId);
                            } else if (seqPair.size() == 1) {
                                seqPair.add(syncGroupSeqId);
                            }
                            // The updated pair is put back so that the next request and
                            // buildSyncSeqs send it for this group.
                            seqIdsPair.put(gid, seqPair);
                            // 判断是否需要重新sync该群
                            if (object.has("empty") && object.getInt("empty") == 0) {
                                // 为0才需要重新sync
                                gids.add(gid);
                            }
                        }
                    }
                }
                // A non-zero ret stops the rounds, but messages from this response have already
                // been added to the list.
                if (jsonObject.has("ret") && jsonObject.getInt("ret") != 0) {
                    break;
                }
                // 没有需要重新sync的群组
                if (gids.isEmpty()) {
                    break;
                }
                // From here on, requests go out with newLogin false, so no personal messages are
                // requested and no groups are added from groupList.
                newLogin = false;
            } while (true);
            FlowerCollector.onEvent(context, "requestSyncMsgs");
            return messageList;
        } else {
            // A null list tells startSync that groupList was never loaded, which differs from an
            // empty list of messages.
            return null;
        }
    }

    /**
     * 解析Http同步上来的消息
     *
     * @param jsonArray   {@link JSONArray} 同步的消息数据
     * @param messageList {@link java.util.List<MessageContent>} 消息存储中间变量
     * @return long 该批消息中最小的seqId
     * @throws JSONException
     */
    private long parseSyncMessages(JSONArray jsonArray, List<MessageContent> messageList)
            throws JSONException {
        MessageContent message = null;
        // 最小seqId的初始值为第一条消息的seqId
        JSONObject object = jsonArray.getJSONObject(0);
        // The minimum starts from the first element's content, so the array must hold at least one
        // element. The element is read before the try block, so its failures leave this method as
        // JSONException.
        Object firstContent = object.get("content");
        CommonMsgContent firstMsg = new CommonMsgContent((JSONObject) firstContent);
        long syncSeqId = firstMsg.getSeqID();
        try {
            // Walks every element: serviceType 1 is a personal message or a read notification,
            // serviceType 2 a group message, and 0 or any other value is skipped.
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                ImMessage imMessage = new ImMessage();
                imMessage.getMessageObject(jObject);
                jObject = jObject.getJSONObject("content");
                switch (imMessage.getServiceType()) {
                    case 0:
                        break;
                    case 1:
                        // Command 1 on serviceType 1 is a chat message. One from someone else gets
                        // state 3; one sent by the current user gets state 2 and is marked read.
                        if (imMessage.getCmd() == 1) {
                            message = new CommonMsgContent(jObject);
                            if (!message.getSender().equals(SessionInfo.getUid())) {
                                message.setState(3);
                            } else {
                                message.setHasRead(1);
                                message.setState(2);
                            }
                            MessageDatabase.getInstance().saveMessage(message);
                            messageList.add(message);
                            if (message.getSeqID() < syncSeqId) {
                                syncSeqId = message.getSeqID();
                            }
                            MessageDatabase.getInstance().updateConversation(message, false);
                        } else if (imMessage.getCmd() == 4) {
                            OtherSideReadedNotifyMsg notifyMsg = ParseMsg
                                    .parse2OtherSideReadedNotifyMsg(jObject
                                            .toString());
                            if (notifyMsg != null) {
                                MessageDatabase.getInstance().updateOtherSideReadSeqId(notifyMsg.getSender(), notifyMsg.getUpdateSeqID());
                            }
                        }

                        break;
                    // Group messages are parsed by MessageStore with their command. A null result
                    // is skipped; otherwise the message joins the list, can lower the minimum and
                    // updates its conversation as a group one.
                    case 2:
                        int cmd = imMessage.getCmd();
                        GroupMsgContent content = MessageStore.getInstance().parseGroupMessage(jObject.toString(), cmd);
                        if (content != null) {
                            messageList.add(content);
                            if (content.getSeqID() < syncSeqId) {
                                syncSeqId = content.getSeqID();
                            }
                            MessageDatabase.getInstance().updateConversation(content, true);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any error inside the loop stops parsing the rest of the array; the messages already
            // added stay, and the minimum found so far is returned. Example: seqIds 105, 101, 103
            // give 101.
            e.printStackTrace();
        }
        return syncSeqId;
    }

    /**
     * <p>构建sync所需要的参数</p>
     *
     * @param gids                {@link List <String> } 群组id
     * @param seqIdsPair {@link Map <String , List<Long>>} 群id与seqId一一对应
     * @return JSONObject {@link JSONObject} 组成请求的json格式参数
     */
    private JSONObject buildSyncSeqs(List<String> gids, Map<String, List<Long>> seqIdsPair) {
        // Builds a JSON object with one array per requested group, for example {"g1":[50,65]}.
        // Groups with no entry in the map are left out, and an empty gids list gives {}.
        JSONObject jsonObject = new JSONObject();
        for (String gid : gids) {
            try {
                // A JSONException on one group is printed and that group is skipped; the rest are
                // still added.
                if (seqIdsPair.get(gid) != null) {
                    jsonObject.put(gid, new JSONArray(seqIdsPair.get(gid)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }
        return jsonObject;
    }

    /**
     * 同步群已读seqID
     */
    private void syncGroupSeqIDs() {
        // Stores each group's read seqId when ret is 0. A non-zero ret, an HTTP error or a parse
        // error leaves the database unchanged and is only printed.
        try {
            String result = HttpHelper.execute(RequestBuilder.buildQueryGroupReadedSeqIDsRequest());
            JSONObject object = new JSONObject(result);
            int ret = object.getInt("ret");
            // Every key of groupsSeqIDs is a group id whose value is read as a long and saved
            // through updateGroupReadSeqId.
            if (ret == 0) {
                JSONObject groupsSeqIds = object.getJSONObject("groupsSeqIDs");
                Iterator<String> iterator = groupsSeqIds.keys();
                while (iterator.hasNext()) {
                    String keyGid = iterator.next();
                    long seqID = groupsSeqIds.getLong(keyGid);
                    MessageDatabase.getInstance().updateGroupReadSeqId(keyGid, seqID);
                }
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建群组
     *
     * @param params         群组参数
     * @param resultCallback <ResultCallback<String>> 创建群组的结果回调接口
     */
    public void createGroup(final Map<String, String> params, final ResultCallback<String> resultCallback) {

        // The callback gets ERROR_CREATE_GROUP when login state cannot be restored and
        // ERROR_NETWORK when offline, both on the caller's thread.
        if (!checkLoginState()) {
            LogDebug.w("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_CREATE_GROUP);
            return;
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
                return;

            } else {

                // The thread writes the current uid into the caller's own params map under
                // "owner", so the caller's map changes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // build params for createGroup
                            params.put("owner", SessionInfo.getUid());
                            // Uses appId, token and uid from SessionInfo along with params; a
                            // missing ret, a non-zero ret or any exception all report
                            // ERROR_CREATE_GROUP.
                            HttpRequest httpRequest = RequestBuilder.buildCreateGroupRequest(SessionInfo.appId,
                                    SessionInfo.token, SessionInfo.getUid(), params);
                            String result = HttpHelper.execute(httpRequest);
                            LogDebug.d("IMClientCore", "createGroup & result == " + result);
                            JSONObject jsonObject = new JSONObject(result);
                            // On success the callback receives the new group id from the gid
                            // field.
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 创建群聊成功
                                String gid = jsonObject.getString("gid");
                                SessionInfo.reportResult(resultCallback, gid);
                            } else {
                                LogDebug.e("IMClientCore", "create group failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_CREATE_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "create group failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_CREATE_GROUP);
                        }
                    }
                }).start();

                // The analytics event is recorded on the caller's thread right after the thread
                // starts, whatever the request later returns.
                FlowerCollector.onEvent(context, "createGroup");
            }

        }
    }

    /**
     * 添加群成员
     *
     * @param params         请求参数
     * @param resultCallback <ResultCallback> 添加群成员的结果回调接口
     */
    public void addGroupMember(final Map<String, String> params, final ResultCallback<String> resultCallback) {
        // Same pattern as createGroup; on success the callback receives the current uid rather
        // than a group id, and every failure after the checks is ERROR_ADD_MEMBER.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_ADD_MEMBER);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.addMemberRequest(params);
                            String result = HttpHelper.execute(httpRequest);
                            JSONObject jsonObject = new JSONObject(result);
                            // Any non-zero or missing ret, and any exception while building,
                            // sending or parsing, is reported as ERROR_ADD_MEMBER.
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // add member successful
                                SessionInfo.reportResult(resultCallback, SessionInfo.uid);
                            } else {
                                LogDebug.e("IMClientCore", "add member to group failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                // add member failed
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_ADD_MEMBER);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "add member to group failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_ADD_MEMBER);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "addMemberToGroup");
            }
        }
    }

    /**
     * 加入群聊
     *
     * @param params         请求参数
     * @param resultCallback ResultCallback<String> 加入群聊的结果回调函数
     */
    public void joinGroup(final Map<String, String> params, final ResultCallback<String> resultCallback) {
        // Join requests follow the same checks; success reports the current uid, and failures
        // after the checks report ERROR_JOIN_GROUP.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_JOIN_GROUP);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.joinGroupRequest(params);
                            String result = HttpHelper.execute(httpRequest);
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 加入群聊成功
                                SessionInfo.reportResult(resultCallback, SessionInfo.uid);
                            } else {
                                LogDebug.e("IMClientCore", "join group failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_JOIN_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "join group failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_JOIN_GROUP);
                        }
                    }
                }).start();

                FlowerCollector.onEvent(context, "joinToGroup");
            }
        }
    }

    /**
     * 退出群聊
     *
     * @param params         请求参数，包括群id
     * @param resultCallback <ResultCallback<String>> 退出群组的结果回调接口
     */
    public void exitGroup(final Map<String, String> params, final ResultCallback<String> resultCallback) {
        // A failed login check reports ERROR_NULL_PARAMETER here. On success the local group and
        // its messages are removed using params' "gid" value.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_NULL_PARAMETER);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.exitGroupRequest(params);
                            String result = HttpHelper.execute(httpRequest);
                            // A null response and a non-zero ret are both reported as
                            // ERROR_NETWORK.
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                    // 退出群聊成功
                                    SessionInfo.reportResult(resultCallback, SessionInfo.getUid());

                                    // 修改本地数据库中的数据
                                    MessageDatabase.getInstance().deleteGroup(params.get("gid"));
                                    // The callback is called before the local group record and
                                    // messages are deleted, so a caller reading the database from
                                    // the callback may still find them.
                                    MessageDatabase.getInstance().deleteGroupMessages(params.get("gid"));

                                } else {
                                    // 退出群聊失败
                                    SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
                                }
                            } else {
                                // http请求没有结果，则返回网络无法
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
                            }
                        } catch (HttpException e) {
                            // An HttpException reports its status code as the error value, not a
                            // fixed IMClientError code.
                            FlowerCollector.onError(context, "HttpException", e.getCause().toString());
                            SessionInfo.reportError(resultCallback, e.getStatusCode());
                        } catch (JSONException e) {
                            FlowerCollector.onError(context, "JSONException", String.valueOf(e.getCause()));
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_JSONEXCEPTION);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "exitFromGroup");
            }


        }

    }

    /**
     * 删除群组
     *
     * @param params         请求参数，包括群id
     * @param resultCallback <ResultCallback> 删除群组的结果回调接口
     */
    public void removeGroup(final Map<String, String> params, final ResultCallback<String> resultCallback) {
        // Unlike exitGroup, the local group and its messages are deleted before the callback, and
        // a "removeGroup" event with rm_gp_error is recorded from the worker thread.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                final HashMap<String, String> map = new HashMap<String, String>();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.removeGroupRequest(params);
                            String result = HttpHelper.execute(httpRequest);
                            JSONObject jsonObject = new JSONObject(result);
                            // Success deletes by params' "gid", records "0" and reports the
                            // current uid; every failure is ERROR_REMOVE_GROUP.
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 删除群组成功
                                // 修改本地数据库中的数据
                                MessageDatabase.getInstance().deleteGroup(params.get("gid"));
                                MessageDatabase.getInstance().deleteGroupMessages(params.get("gid"));
                                map.put("rm_gp_error", "0");
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());

                            } else {
                                LogDebug.e("IMClientCore", "remove group failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                map.put("rm_gp_error", String.valueOf(IMClientError.ERROR_REMOVE_GROUP));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "remove group failed", e);
                            map.put("rm_gp_error", String.valueOf(IMClientError.ERROR_REMOVE_GROUP));
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                        }
                        // Sent once per attempt after success or failure, from the worker thread.
                        FlowerCollector.onEvent(context, "removeGroup", map);
                    }
                }).start();
            }


        }

    }

    /**
     * 踢群成员
     *
     * @param params         请求参数
     * @param resultCallback <ResultCallback> 踢群成员的结果回调接口
     */
    public void kickGroupMembers(final Map<String, String> params, final ResultCallback resultCallback) {
        // Kicking members uses ERROR_REMOVE_GROUP for both the login check and request failures;
        // success reports the current uid.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.kickGroupers(params);
                            String result = HttpHelper.execute(httpRequest);
                            JSONObject jsonObject = new JSONObject(result);
                            LogDebug.d("IMClientCore", "run: kickGroupersResp:" + httpRequest);
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 踢群成功
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());

                            } else {
                                LogDebug.e("IMClientCore", "kick groupers failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "kick groupers failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "kickGroupers");
            }
        }
    }

    /**
     * 设置群管理
     *
     * @param params         请求参数，包括群id
     * @param resultCallback <ResultCallback> 设置群管理的结果回调接口
     */
    public void appointGroupManager(final Map<String, Object> params, final ResultCallback<String> resultCallback) {
        // The login check reports ERROR_GET_GROUP_INFO, while a failed request reports
        // ERROR_APPOINT_MANAGER. params is passed as is to the request builder.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_GET_GROUP_INFO);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                // Reads "gid" from params with a cast to String, so a non-String value there
                // throws ClassCastException on the caller's thread.
                String gId = (String) params.get("gid");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.appointGroupManagerRequest(params);
                            JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 设置群管理成功
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());
                            } else {
                                LogDebug.e("IMClientCore", "appoint group manager failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_APPOINT_MANAGER);
                            }

                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "appoint group manager failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_APPOINT_MANAGER);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "appointGroupManager");
            }
        }
    }

    /**
     * 删除群管理
     *
     * @param params         请求参数
     * @param resultCallback <ResultCallback> 删除群管理的结果回调接口
     */
    public void removeGroupManager(final Map<String, Object> params, final ResultCallback<String> resultCallback) {
        // Removing a manager reports ERROR_REMOVE_GROUP for the login check and for request
        // failures alike; success reports the current uid.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.removeGroupManagerRequest(params);
                            JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 删除群管理成功
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());
                            } else {
                                LogDebug.e("IMClientCore", "remove group manager failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "appoint group manager failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "removeGroupManager");
            }
        }
    }

    /**
     * 处理加群通知
     *
     * @param msgContent     {@link GroupMsgContent} 加群通知
     * @param accept         {@code boolean } true为允许加群，false为拒绝加群
     * @param resultCallback {@link ResultCallback <String>} 加群请求结果回调函数
     */
    public void handleGroupRequest(final GroupMsgContent msgContent, final boolean accept,
                                   final ResultCallback<String> resultCallback) {
        // Answers a join request notification. The stored message's state becomes 1 when accepted,
        // 3 when rejected, and 2 when the request fails, so the database always shows the last
        // outcome.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "handleGroupRequest failed");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_HANDLE_GROUP_REQUEST);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else if (msgContent == null) {
                // A null notification is checked only after login state and network, and is
                // reported through onError directly.
                resultCallback.onError(IMClientError.ERROR_NULL_PARAMETER);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The client message id is read before the request so the catch block can
                        // still update the stored state.
                        String cMsgID = msgContent.getCMsgID();
                        try {
                            HttpRequest httpRequest = RequestBuilder.handleGroupRequest(accept, msgContent);
                            // 向服务器发送请求
                            JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 更新消息状态
                                int state = accept ? 1 : 3;
                                // The state is written before the callback, so a caller reading
                                // the database from the callback sees the new value.
                                MessageDatabase.getInstance().updateMsgState(cMsgID, state);
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());
                            } else {
                                LogDebug.e("IMClientCore", "handle groupRequest failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                // 更新消息状态
                                MessageDatabase.getInstance().updateMsgState(cMsgID, 2);
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_HANDLE_GROUP_REQUEST);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "handle groupRequest failed", e);
                            // 更新消息状态
                            MessageDatabase.getInstance().updateMsgState(cMsgID, 2);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_HANDLE_GROUP_REQUEST);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "handleGroupRequest");
            }
        }
    }

    /**
     * 获取群信息
     *
     * @param params         请求参数
     * @param resultCallback {@link ResultCallback<Group>} 获取群信息结果回调
     */
    public void getGroupInfo(final Map<String, String> params, final ResultCallback<Group> resultCallback) {
        // Fetches one group; on success the parsed Group is saved to the database and then
        // reported. No analytics event is recorded here.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "getGroupInfo failed");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_NULL_PARAMETER);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // 获取群信息
                            HttpRequest httpRequest = RequestBuilder.getGroupInfoRequest(params);
                            JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                            LogDebug.d("IMClientCore", "run: getgroupinforest:" + jsonObject);
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // The Group is built from the whole response object.
                                Group group = new Group(jsonObject);
                                MessageDatabase.getInstance().saveGroup(group);
                                SessionInfo.reportResult(resultCallback, group);
                            } else {
                                LogDebug.e("IMClientCore", "get group info failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                // 获取群信息失败
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_GET_GROUP_INFO);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "get group info group failed", e);
                            // 获取群信息失败
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_GET_GROUP_INFO);
                        }
                    }
                }).start();

            }
        }
    }


    /**
     * 转移群主
     *
     * @param params         请求参数
     * @param resultCallback <ResultCallback> 转移群主的结果回调接口
     */
    public void transferGroupOwner(final Map<String, String> params, final ResultCallback<String> resultCallback) {
        // Transferring the owner reports ERROR_REMOVE_GROUP for the login check and for request
        // failures; success reports the current uid.
        if (!checkLoginState()) {
            LogDebug.w("IMClientCore", "transferGroupOwner failed");
            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
        } else {
            // 此处应该判断是否能够联网-如果不能联网，就直接给出提示信息
            if (!NetworkUtil.isNetworkAvailable(context)) {
                SessionInfo.reportError(resultCallback, IMClientError.ERROR_NETWORK);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = RequestBuilder.transferGroupOwnerRequest(params);
                            JSONObject jsonObject = new JSONObject(HttpHelper.execute(httpRequest));
                            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                                // 转移群主成功
                                SessionInfo.reportResult(resultCallback, SessionInfo.getUid());
                            } else {
                                LogDebug.e("IMClientCore", "transfer group owner failed reponse ret "
                                        + (!jsonObject.has("ret") ? "null" : jsonObject.getInt("ret")));
                                SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                            }
                        } catch (Exception e) {
                            LogDebug.e("IMClientCore", "transfer manager owner failed", e);
                            SessionInfo.reportError(resultCallback, IMClientError.ERROR_REMOVE_GROUP);
                        }
                    }
                }).start();
                FlowerCollector.onEvent(context, "transferGroupOwner");
            }
        }
    }

    /**
     * 获取群组列表
     *
     * @param getGroupListCallback {@link ResultCallback <List<Group>>} 获取群组列表回调接口
     */
    public void getGroupList(final ResultCallback<List<Group>> getGroupListCallback) {
        // When offline, the groups saved by earlier calls are read from the database and reported
        // as a success instead of an error.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(getGroupListCallback, IMClientError.ERROR_NULL_PARAMETER);
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            // 此处应该判断是否能够联网-如果不能联网，就直接将上次更新时保存的群组列表返回
            SessionInfo.reportResult(getGroupListCallback, MessageDatabase.getInstance().getGroups());
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    try {
                        HttpRequest httpRequest = RequestBuilder.getGroupListRequest();
                        String result = HttpHelper.execute(httpRequest);
                        // An empty response returns without a callback and without the analytics
                        // event.
                        if (TextUtils.isEmpty(result)) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("ret")) {
                            int resultCode = jsonObject.optInt("ret");
                            map.put("get_gp_list_error", String.valueOf(resultCode));
                            // On ret 0 every group is parsed, saved to the database and collected;
                            // any other ret is reported as the error code unchanged.
                            switch (resultCode) {
                                case 0:
                                    List<Group> groups = new ArrayList<Group>();
                                    JSONArray groupList = jsonObject.getJSONArray("groupList");
                                    for (int i = 0; i < groupList.length(); ++i) {
                                        JSONObject object = groupList.getJSONObject(i);
                                        Group group = new Group(object);
                                        groups.add(group);
                                        MessageDatabase.getInstance().saveGroup(group);
                                    }
                                    // The local groupList shadows the field, hence the explicit
                                    // ImClientCore.this; this assignment is what lets startSync
                                    // run afterwards.
                                    ImClientCore.this.groupList = groups;
                                    SessionInfo.reportResult(getGroupListCallback, groups);
                                    break;
                                // 30005 has no break, so after its own log line it falls into
                                // default and is still reported as an error with code 30005.
                                case 30005:
                                    LogDebug.i("IMClientCore", "ret == 30005,grouplist is null");
                                default:
                                    LogDebug.i("IMClientCore", "ret = " + resultCode);
                                    SessionInfo.reportError(getGroupListCallback, resultCode);
                                    break;
                            }

                        }
                    } catch (Exception e) {
                        map.put("get_gp_list_error", String.valueOf(e.getCause()));
                        LogDebug.e("IMClientCore", "get group info group failed", e);
                        SessionInfo.reportError(getGroupListCallback, IMClientError.ERROR_GET_GROUPLIST);
                    }
                    FlowerCollector.onEvent(context, "getGroupList", map);
                }
            }).start();

        }
    }

    /**
     * 检查用户的登录状态，依次检查uid，appid，did和sid是否有效<br/>
     * 该函数见于各种消息处理，群组管理操作；
     *
     * @return true:Uid，appId，did和sid都有效；false:Uid，appId，did和sid中的某一个或多个无效
     */
    private boolean checkLoginState() {
        // 检查用户是否登录过
        if (TextUtils.isEmpty(SessionInfo.uid)) {
            // An empty in-memory uid is restored from CURRENT_USER_ID, which loginWithUid saves
            // after a successful login; with neither, the user counts as logged out.
            String uid = PreferenceUtil.getInstance().getString("CURRENT_USER_ID");
            if (TextUtils.isEmpty(uid)) {
                LogDebug.e("IMClientCore", "Uid is null");
                return false;
            } else {
                SessionInfo.uid = uid;
            }
        }
        // 检查appId是否有效
        if (TextUtils.isEmpty(SessionInfo.appId)) {
            SessionInfo.appId = getAppId();
            if (TextUtils.isEmpty(SessionInfo.appId)) {
                LogDebug.e("IMClientCore", "appid is null");
                return false;
            }
        }
        // 检查did和sid是否有效
        if (TextUtils.isEmpty(SessionInfo.deviceId) || TextUtils.isEmpty(SessionInfo.sid)) {
            // 尝试重新获得did和sid
            fetchDeviceId();
            // fetchDeviceId may only start a background request, so this check can fail once and
            // pass on a later call; this method can therefore trigger network work.
            if (TextUtils.isEmpty(SessionInfo.deviceId) || TextUtils.isEmpty(SessionInfo.sid)) {
                LogDebug.e("IMClientCore", "did or sid is null");
                return false;
            }
        }
        return true;
    }

    /**
     * 搜索群组
     *
     * @param keyword          {@code String} 查询关键字
     * @param searchGroupResultCallback {@link ResultCallback<List<Group>>} 搜索群组结果回调
     */
    public void searchGroup(final String keyword, final ResultCallback<List<Group>> searchGroupResultCallback) {
        // Searching does not save the groups it finds; only getGroupList and getGroupInfo write
        // groups to the database.
        if (!checkLoginState()) {
            LogDebug.e("IMClientCore", "some parameter is not normal");
            SessionInfo.reportError(searchGroupResultCallback, IMClientError.ERROR_NULL_PARAMETER);
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            SessionInfo.reportError(searchGroupResultCallback, IMClientError.ERROR_NETWORK);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpRequest httpRequest = RequestBuilder.searchGroupRequest(keyword);
                    try {
                        String response = HttpHelper.execute(httpRequest);
                        if (response != null) {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("ret")) {

                                int resultCode = jsonObject.optInt("ret");
                                // ret 0 gives the list of groups from groupList; any other ret is
                                // reported as the error code itself.
                                switch (resultCode) {
                                    case 0:
                                        List<Group> groups = new ArrayList<Group>();
                                        JSONArray groupList = jsonObject.getJSONArray("groupList");
                                        for (int i = 0; i < groupList.length(); ++i) {
                                            JSONObject object = groupList.getJSONObject(i);
                                            Group group = new Group(object);
                                            groups.add(group);
                                        }
                                        // 设置返回结果为一个群组的列表
                                        SessionInfo.reportResult(searchGroupResultCallback, groups);
                                        break;
                                    default:
                                        SessionInfo.reportError(searchGroupResultCallback, resultCode);
                                        break;
                                }
                            }
                        }
                    } catch (HttpException e) {
                        LogDebug.e("IMClientCore", "searchGroup failed :http request failed");
                        SessionInfo.reportError(searchGroupResultCallback, IMClientError.ERROR_HTTPEXCEPTION);
                    } catch (JSONException e) {
                        LogDebug.e("IMClientCore", "result is not format as json");
                        SessionInfo.reportError(searchGroupResultCallback, IMClientError.ERROR_JSONEXCEPTION);
                    }
                }
            }).start();
            FlowerCollector.onEvent(context, "searchGroup");
        }
    }

    /**
     * Delegates to ConnectionManager; nothing in this class is reset.
     */
    public void stopTasks() {
        ConnectionManager.getInstance().stopTasks();
    }

    public void downloadFile(final CommonMsgContent content, final boolean downloadMainFile,
                             final ResultCallback callback) {
        // Type 0 is accepted only with postType 1, and types 1 to 3 use the image, audio and video
        // directories. Any other type fails with ERROR_PARAMETER. For type 3, downloadMainFile
        // picks between the video's fid and name and its thumbnail's.
        int type = content.getMsgType();
        // A null content throws here before any callback is reached.
        LogDebug.d("IMClientCore", "downloadFile: start:" + content.toString());
        String fid = null;
        String fileName = null;
        String filePath = null;
        try {
            switch (type) {
                case 0:
                    // A voice result is read from the post result, not the message body, and is
                    // stored in the audio directory.
                    if (content.getPostType() == 1) {
                        PostRltVoice rltVoice = ParseMsg.parse2PostVoiceRlt(content);
                        filePath = FileConstant.getPathAudio();
                        // A null voice result leaves fid null, so the request ends with
                        // ERROR_PARAMETER.
                        if (rltVoice != null) {
                            fid = rltVoice.getPostRlt_fid();
                            fileName = rltVoice.getLocalName();
                        }
                    } else {
                        callback.onError(IMClientError.ERROR_PARAMETER);
                        return;
                    }
                    break;
                case 1:
                    filePath = FileConstant.getPathImg();
                    // Every branch parses before it assigns fid, so a JSONException from a parse
                    // leaves fid null and the request ends with ERROR_PARAMETER below.
                    ImageMsg imageMsg = ParseMsg.parse2ImageMsg(content);
                    fileName = imageMsg.getName();
                    fid = imageMsg.getFid();
                    break;
                case 2:
                    filePath = FileConstant.getPathAudio();
                    AudioMsg audioMsg = ParseMsg.parse2AudioMsg(content);
                    fileName = audioMsg.getName();
                    fid = audioMsg.getFid();
                    break;
                case 3:
                    filePath = FileConstant.getPathVideo();
                    VideoMsg videoMsg = ParseMsg.parse2VideoMsg(content);
                    if (downloadMainFile) {
                        fid = videoMsg.getFid();
                        fileName = videoMsg.getName();
                    } else {
                        fid = videoMsg.getThumbnailFid();
                        fileName = videoMsg.getThumbnailName();
                    }

                    break;
                default:
                    if (callback != null) {
                        callback.onError(IMClientError.ERROR_PARAMETER);
                    }
                    return;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // This call and the one in the type 0 branch use callback without a null check, unlike the
        // default branch.
        if (TextUtils.isEmpty(fid)) {
            callback.onError(IMClientError.ERROR_PARAMETER);
        } else {
            // Creates the whole target directory path when needed.
            final File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // 文件已存在则不再下载
            if (StringUtil.isNotEmpty(fileName)) {
                // A stored name counts as a cached file only when its canonical path stays inside
                // the target directory and the file exists; then the existing path is reported and
                // nothing is downloaded. With a null callback the file is downloaded anyway.
                File tempFile = new File(filePath + "/" + fileName);
                if (isInsideDirectory(file, tempFile) && tempFile.exists()) {
                    if (callback != null) {
                        LogDebug.i("IMClientCore", "file exists");
                        DownloadObserverInfo dInfo = new DownloadObserverInfo();
                        dInfo.setFilePath(tempFile.getPath());
                        callback.onSuccess(dInfo);
                        return;
                    }
                }
            }
            // 格式化keyInfo
            Map<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("uid", SessionInfo.getUid());
            infoMap.put("fid", fid);
            infoMap.put("token", SessionInfo.token);
            // The storage object is shared, so its download path is set before each download
            // starts.
            cloudStorage.setDownloadPath(filePath);
            // 下载文件
            cloudStorage.download(infoMap, new DownloadTaskCallBack() {
                @Override
                public void onStatusChanged(DownloadObserverInfo downloadObserverInfo) {
                    if (callback != null) {
                        // Status 4 is handled as completion. The file is renamed to its MD5, and
                        // that MD5 becomes the message's stored name, so the next downloadFile
                        // call finds the file as filePath + "/" + md5 and skips the download.
                        if (downloadObserverInfo.getStatus() == 4) {
                            LogDebug.i("IMClientCore", "onStatusChanged filePath = " +
                                    downloadObserverInfo.getFilePath());
                            //修改文件名为md5名称
                            String newFilePath;
                            try {
                                // The MD5 is computed from the downloaded file before renaming; a
                                // FileNotFoundException or JSONException in this block is only
                                // printed.
                                String md5 = FileUtil.getFileMd5(downloadObserverInfo.getFilePath
                                        ());
                                newFilePath = renameFileByMd5(downloadObserverInfo.getFilePath(), md5);
                                LogDebug.i("IMClientCore", "onStatusChanged newFilePath = " +
                                        newFilePath);
                                // If the downloaded file has disappeared or cannot be renamed,
                                // renameFileByMd5 returns null and the download fails.
                                if (newFilePath != null) {
                                    downloadObserverInfo.setFilePath(newFilePath);
                                    callback.onSuccess(downloadObserverInfo);
                                    //保存文件信息
                                    updateFileName(content, downloadMainFile, md5);
                                } else {
                                    callback.onError(IMClientError.ERROR_DOWNLOAD_FILE_EXCEPTION);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (downloadObserverInfo.getStatus() == 6 ||
                                downloadObserverInfo.getStatus() == 5 ||
                                downloadObserverInfo.getStatus() == -1) {
                            // Statuses 6, 5 and -1 are reported as ERROR_DOWNLOAD_FILE_EXCEPTION;
                            // any other status calls back nothing.
                            callback.onError(IMClientError.ERROR_DOWNLOAD_FILE_EXCEPTION);
                        }
                    }
                }

                @Override
                public void onRemoved(DownloadObserverInfo downloadObserverInfo) {

                }

                @Override
                public void onProgress(DownloadObserverInfo downloadObserverInfo) {

                }

                @Override
                public void onAdded(DownloadObserverInfo downloadObserverInfo) {
                }

            });

        }
    }

    /**
     * Compares canonical paths, which resolve "." and "..", so a name such as "../x" that points
     * outside the directory returns false; an IOException also returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // A separator is added to the base first so a sibling with a shared prefix does not
            // match: base "/a/img" accepts "/a/img/x" but rejects "/a/img2/x".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /***
     * 计算出的md5，将原来名的文件名替换成 md5 文件
     * @param filePath
     * @param md5
     * @return
     */
    private String renameFileByMd5(String filePath, String md5) {
        // Keeps the directory and replaces the last path segment with the MD5, dropping the
        // extension. For example, "/sdcard/img/a.png" with md5 "9f3c" becomes "/sdcard/img/9f3c".
        // Returns null when the file does not exist or cannot be renamed.
        File oldFile = new File(filePath);
        String newName = null;
        if (oldFile.exists()) {
            // Everything up to and including the last "/" is kept, so a path without "/" becomes
            // just the MD5.
            newName = filePath.substring(0, filePath.lastIndexOf("/") + 1) + md5;
            File newFile = new File(newName);
            if (!oldFile.renameTo(newFile)) {
                newName = null;
            }
        }
        return newName;
    }

    /**
     * Writes the downloaded file's MD5 name back into the message, into the post result for type 0
     * and into the body for types 1 to 3. Type 3 picks the video name or the thumbnail name by
     * mainfile. The message is then saved on a new thread.
     */
    private void updateFileName(final CommonMsgContent content, final boolean mainfile, String name) throws
            JSONException {
        int type = content.getMsgType();
        LogDebug.i("IMClientCore", "updateFileName: type is: " + type);
        // Other types change nothing, but the message is still saved again.
        switch (type) {
            case 0:
                PostRltVoice rltVoice = ParseMsg.parse2PostVoiceRlt(content);
                if (rltVoice != null) {
                    rltVoice.setLocalName(name);
                }
                content.setPostRlt(rltVoice.toString());
                break;
            case 1:
                ImageMsg imageMsg = ParseMsg.parse2ImageMsg(content);
                imageMsg.setName(name);
                content.setMsgBody(imageMsg.msg2String());
                break;
            case 2:
                AudioMsg audioMsg = ParseMsg.parse2AudioMsg(content);
                audioMsg.setName(name);
                content.setMsgBody(audioMsg.msg2String());
                break;
            case 3:
                VideoMsg videoMsg = ParseMsg.parse2VideoMsg(content);
                if (mainfile) {
                    videoMsg.setName(name);
                } else {
                    videoMsg.setThumbnailName(name);
                }
                content.setMsgBody(videoMsg.msg2String());
                break;
            default:
                break;
        }
        // Saving runs on its own thread, so the database may not yet hold the new name when
        // downloadFile's callback returns.
        new Thread(new Runnable() {

            @Override
            public void run() {
                MessageDatabase.getInstance().saveMessage(content);
            }
        }).start();
    }

    /**************************
     * 录音
     **********************************/

    /**
     * 设置录音存放的路径
     *
     * @param path {@code String} PCM录音文件存储路径
     */
    public void setRecordPath(String path) {
        // Sets the directory on PcmRecorder itself, so it applies to recorders created after this
        // call.
        PcmRecorder.setSavePath(path);
    }

    /**
     * 初始化录音实例并开始录音
     *
     * @param fileName {@code String} 输出到文件名称 (.pcm文件)
     * @param listener <PcmRecordListener> 录音过程中的监听
     */
    public void startRecording(String fileName, PcmRecorder.PcmRecordListener listener) {
        // An existing recorder is reused and fileName is ignored; only after stopRecording, which
        // clears it, does the next call use the new name. The 16000 sample rate matches the
        // playback config.
        if (recorder == null) {
            recorder = new PcmRecorder(fileName, 16000, 30);
        }
        // The listener is passed on each start, even when the recorder is reused.
        recorder.start(listener);
        FlowerCollector.onEvent(context, "startRecording");
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Stops and discards the recorder, then records a "stopRecod" event.
        releaseRecorder();
        FlowerCollector.onEvent(context, "stopRecod");
    }

    /**************************
     * 播放
     **********************************/
    /**
     * 播放声音文件
     *
     * @param fileName 播放声音的文件路径
     * @param listener <PlayerListener> 声音播放过程中的监听
     */
    public void startPlaying(String fileName, AudioPlayer.PlayerListener listener) {
        // Any previous player is stopped first, so only one file is loaded at a time.
        if (player != null) {
            player.stop();
            player = null;
        }
        player = new AudioPlayer(listener);
        PcmConfig pcmConfig = createRecordConfig();
        player.setConfig(pcmConfig);
        // The whole file is read into memory before playback; playback starts only when playPcm is
        // called after prepare.
        byte[] data = readFileBytes(fileName);
        player.setData(data);
        // Prepares the data; playPcm, stopPlaying and pausePlaying then act on this player.
        player.prepare();
    }

    /**
     * 根据文件路径读出该文件的byte[]数据
     *
     * @param filePath 文件路径
     */
    private byte[] readFileBytes(String filePath) {
        // Returns the file's bytes, or null when the file cannot be opened or reading fails; the
        // stream is closed in finally.
        byte[] bytes = null;
        FileInputStream fstream = null;
        File file = new File(filePath);
        if (file != null) {
            try {
                fstream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fstream != null) {
                try {
                    // The buffer is sized from file.length() cast to int, and one read call fills
                    // it.
                    bytes = new byte[(int) file.length()];
                    fstream.read(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    bytes = null;
                } finally {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bytes;
    }

    /**
     * PCM播放配置
     *
     * @return PcmConfig
     */
    private PcmConfig createRecordConfig() {
        // 16 kHz, mono, 16-bit PCM, matching the 16000 sample rate used for recording.
        PcmConfig pConfig = new PcmConfig();
        pConfig.sampleRate = 16000;
        pConfig.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        pConfig.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        return pConfig;
    }

    /**
     * 播放Pcm声音
     */
    public void playPcm() {
        // Does nothing without a prepared player, and then records no event either.
        if (player != null) {
            player.play();
            FlowerCollector.onEvent(context, "startPcmPlay");
        }
    }

    /**
     * 停止播放
     */
    public void stopPlaying() {
        // The player object is kept after stopping, and only startPlaying replaces it.
        if (player != null) {
            player.stop();
            FlowerCollector.onEvent(context, "stopPlay");
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlaying() {
        if (player != null) {
            player.pause();
            FlowerCollector.onEvent(context, "pausePlay");
        }
    }

    /**
     * 停止录音
     */
    private void releaseRecorder() {
        // stop(true) is called before the field is cleared, so startRecording builds a new
        // recorder next time.
        if (recorder != null) {
            recorder.stop(true);
            recorder = null;
        }
    }

    /**
     * Turns on automatic location, debug mode, uncaught exception capture and ANR capture for
     * FlowerCollector, then sends onResume for this context.
     */
    private void initAnalytics() {
        // 初始化统计模块
        FlowerCollector.setAutoLocation(true);
        FlowerCollector.setDebugMode(true);
        FlowerCollector.setCaptureUncaughtException(true);
        FlowerCollector.setCatchAnr(true);
        // Depends on SessionInfo.appId, which the constructor sets before this runs.
        FlowerCollector.setAppid(SessionInfo.appId);
        FlowerCollector.onResume(context);
    }

}
