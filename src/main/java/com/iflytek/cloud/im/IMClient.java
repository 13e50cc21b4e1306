/*
 * Front of the IM SDK: login, group calls, audio recording and playback, audio message building,
 * file download and message sending. createInstance keeps the newest client for getInstance. Each
 * method passes its arguments on unchanged and adds no checks. The message listener goes to
 * MessageStore.getInstance() and audio message building to MessageBuilder's static method; every
 * other call goes to the ImClientCore made in the constructor.
 */
package com.iflytek.cloud.im;

import android.content.Context;

import com.iflytek.cloud.im.core.service.ImClientCore;
import com.iflytek.cloud.im.core.service.MessageStore;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;
import com.iflytek.cloud.im.utils.MessageBuilder;

import java.util.List;
import java.util.Map;

/**
 * The IM SDK's entry point. createInstance builds the one ImClientCore; every call hands on to it,
 * to MessageBuilder or to MessageStore.
 */
public class IMClient {

    /**
     * Null until createInstance runs. Each createInstance overwrites it, while callers still
     * holding an earlier client keep that client's own core.
     */
    private static IMClient instance;
    private ImClientCore core;

    /**
     * Private, so createInstance is the only way to get a client; each client builds its own
     * ImClientCore from the context.
     */
    private IMClient(Context context) {
        core = new ImClientCore(context);
    }

    public static IMClient createInstance(Context context) {
        instance = new IMClient(context);
        return instance;
    }

    public static IMClient getInstance() {
        return instance;
    }

    public ImClientCore getCore() {
        return core;
    }

    public void regMsgListener(MsgListener listener) {
        MessageStore.getInstance().setMsgListener(listener);
    }

    public void login(User user, boolean relogin, String token, ResultCallback<String> callback) {
        core.importUser(user, relogin, token, callback);
    }

    /**
     * Only the folder is set here; startRecording then names just the file.
     */
    public void setAudioPath(String path) {
        core.setRecordPath(path);
    }

    public void startRecording(String fileName, PcmRecorder.PcmRecordListener listener) {
        core.startRecording(fileName, listener);
    }

    public void stopRecord() {
        core.stopRecording();
    }

    /**
     * Hands the file and listener to core.startPlaying; startPlay, pausePlay and stopPlay then
     * reach core without a path.
     */
    public void initPlayer(String filePath, AudioPlayer.PlayerListener listener) {
        core.startPlaying(filePath, listener);
    }

    public void startPlay() {
        core.playPcm();
    }

    public void stopPlay() {
        core.stopPlaying();
    }

    public void pausePlay() {
        core.pausePlaying();
    }

    /**
     * The only call that returns its result directly, besides reporting through callback, and it
     * bypasses core.
     */
    public CommonMsgContent buildAudioMsg(String receiver, String path, boolean isGroup, int postType, String ext,
                                          BuildMsgResultCallback<CommonMsgContent> callback) {
        return MessageBuilder.buildAudioMsgContent(receiver, path, isGroup, postType, ext, callback);
    }

    public void downloadFile(CommonMsgContent content, boolean downloadMainFile, ResultCallback callback) {
        core.downloadFile(content, downloadMainFile, callback);
    }

    public void searchGroup(String name, ResultCallback<List<Group>> callback) {
        core.searchGroup(name, callback);
    }

    public void getGroupList(ResultCallback<List<Group>> callback) {
        core.getGroupList(callback);
    }

    public void joinToGroup(Map<String, String> params, ResultCallback<String> callback) {
        core.joinGroup(params, callback);
    }

    public void createGroup(Map<String, String> params, ResultCallback<String> callback) {
        core.createGroup(params, callback);
    }

    public void exitFromGroup(Map<String, String> params, ResultCallback<String> callback) {
        core.exitGroup(params, callback);
    }

    public void sendMessage(CommonMsgContent content, long timeout, SendMessageCallback<String> callback) {
        core.sendContent(content, timeout, callback);
    }
}
