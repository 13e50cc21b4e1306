/*
 * Bridges Unity script calls to the IMClient chat SDK for voice messages and group membership, and
 * sends every outcome back to Unity as text through UnityPlayer.UnitySendMessage, addressed to the
 * object named by mainActivity.UnitySkdCallBack. The constructor registers one ZEventDispatch
 * handler per command on ZEventCenter. Each handler reads its inputs from the ZEvent, calls the
 * IMClient singleton and reports back from the SDK callback. The Start event must come first,
 * because it creates the IMClient instance and sets the activity that every callback reports
 * through. Incoming messages are cached by sequence ID until Unity asks to download them, and most
 * failures share one Unity method, OnBuildAudioMsgErrorIMClient, carrying a readable error text.
 */
package com.velnolix.sdk.xunfei;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.iflytek.cloud.im.IMClient;
import com.iflytek.cloud.im.entity.DownloadInfo;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.MsgListener;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.record.AudioPlayer;
import com.iflytek.cloud.im.record.PcmRecorder;
import com.velnolix.body.UnityActivity;
import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventDispatch;
import com.velnolix.body.event.ZEventMgr;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMClientMgr {

	/**
	 * Public static settings read only by the permission probe in CheckHasPermission_ZEvent, so
	 * changing them changes the next probe for every instance; bufferSizeInBytes is recomputed on
	 * each probe.
	 */
	public static int audioSource = AudioSource.MIC;
	// 设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025
	public static int sampleRateInHz = 44100;
	// 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
	public static int channelConfig  = AudioFormat.CHANNEL_IN_STEREO;
	// 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
	public static int audioFormat    = AudioFormat.ENCODING_PCM_16BIT;
	// 缓冲区字节大小
	public static int bufferSizeInBytes = 0;

	/**
	 * Both are set by the Start event; mainActivity supplies the Unity receiver name for every
	 * callback, so Start must run before any other event that reports to Unity.
	 */
	private Context mContext=null;
    private UnityActivity mainActivity=null;
    
    /**
     * Every listener added here must also be removed in OnDestroy, or the event centre keeps a
     * reference to this instance.
     */
    public IMClientMgr() {
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_Start, Start_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_Login, Login_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_startRecording, StartRecording_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_CheckHasPermission, CheckHasPermission_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_stopRecording, StopRecording_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_initPlayer, InitPlayer_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_startPlay, StartPlay_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_stopPlay, StopPlay_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_pausePlay, PausePlay_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_sendAudioMsg, SendUpAudioMsg_ZEvent);
    	ZEventCenter.addStateListener( ZEventMgr.IMClientMgr_DownloadMsg, DownloadMsg_ZEvent);
    	ZEventCenter.addStateListener(ZEventMgr.IMClientMgr_AddUserByGroup, AddUserByGroup_ZEvent);
    	ZEventCenter.addStateListener(ZEventMgr.IMClientMgr_RemoveUserByGroup, RemoveUserByGroup_ZEvent);
    	ZEventCenter.addStateListener(ZEventMgr.IMClientMgr_CreateGroup, CreateGroup_ZEvent);
    	ZEventCenter.addStateListener(ZEventMgr.IMClientMgr_CheckGroup, CheckGroup_ZEvent);
    	// Listening for the host's destroy event lets the host unregister all handlers here
    	// without holding a reference to this object.
    	ZEventCenter.addStateListener( ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
    }
    
    /**
     * Removes the same sixteen event and handler pairs the constructor added, passing the same
     * handler objects, which are created once per instance; it does not touch the IMClient
     * instance or the message cache.
     */
    public void OnDestroy(){
    	ZEventCenter.removeStateListener(ZEventMgr.IMClientMgr_Start, Start_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_Login, Login_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_startRecording, StartRecording_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_CheckHasPermission, CheckHasPermission_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_stopRecording, StopRecording_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_initPlayer, InitPlayer_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_startPlay, StartPlay_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_stopPlay, StopPlay_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_pausePlay, PausePlay_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_sendAudioMsg, SendUpAudioMsg_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.IMClientMgr_DownloadMsg, DownloadMsg_ZEvent);
    	ZEventCenter.removeStateListener(ZEventMgr.IMClientMgr_AddUserByGroup, AddUserByGroup_ZEvent);
    	ZEventCenter.removeStateListener(ZEventMgr.IMClientMgr_RemoveUserByGroup, RemoveUserByGroup_ZEvent);
    	ZEventCenter.removeStateListener(ZEventMgr.IMClientMgr_CreateGroup, CreateGroup_ZEvent);
    	ZEventCenter.removeStateListener(ZEventMgr.IMClientMgr_CheckGroup, CheckGroup_ZEvent);
    	ZEventCenter.removeStateListener( ZEventMgr.Override_onDestroy, OnDestroy_ZEvent);
    }
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch OnDestroy_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){
	    	OnDestroy();
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch CheckHasPermission_ZEvent = new ZEventDispatch(){
	    // Decides microphone permission by actually trying to record rather than asking the
	    // platform, then reports "1" or "0" to OnCheckHasPermissionIMClient.
	    public void Changed( ZEvent ze ){		
			boolean isHasPermission = false;
			bufferSizeInBytes =0;
			// With the defaults this asks for the minimum buffer at 44100 Hz, stereo, 16-bit PCM;
			// the AudioRecord below is created with exactly that size.
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

			try{
				// Caught so that a refused start does not end the probe; the recording state
				// checked below decides the answer instead.
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			// Only a recording AudioRecord is stopped: stop throws on one that never initialised,
			// as without the microphone permission.
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
				isHasPermission = true;
				audioRecord.stop();
			} else {
				isHasPermission = false;
			}

			// Released on both branches so the probe never keeps hold of the microphone.
			audioRecord.release();// 释放资源
			System.out.println("isHasPermission======" + isHasPermission);
			UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnCheckHasPermissionIMClient", isHasPermission?"1":"0");
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private Map<Long, MessageContent> messageContentMap = new HashMap<Long, MessageContent>();
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch Start_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){
	    	System.out.println("=================StartActivityHelp_ZEvent");
	    	// ze.arg must be a Context and ze.arg1 a UnityActivity; any other type throws
	    	// ClassCastException before the client is created.
	    	mContext = (Context) ze.arg;
	    	mainActivity = (UnityActivity) ze.arg1;
			// Every other handler calls IMClient.getInstance(), so this createInstance call is
			// what they all depend on.
			IMClient.createInstance(mContext);
			IMClient.getInstance().regMsgListener(new MsgListener() {
				@Override
				public void onMsg(MessageContent messageContent) {
					// A repeated sequence ID replaces the earlier content, so only the latest
					// message under that ID can be downloaded.
					Long seqID = messageContent.getSeqID();
					if(messageContentMap.containsKey(seqID)){
						messageContentMap.remove(seqID);
					}
					messageContentMap.put(seqID, messageContent);
					// Unity receives only the sequence ID as text; it must pass that same text
					// back as args[1] of the download event.
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnReceiveMessageIMClient", seqID.toString());
					System.out.println("=================收到消息后，对消息的处理========"+messageContent.getCMsgID()+"    "+seqID+"     "+messageContentMap.size());

				}
			});
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch Login_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){
			// Cleared first so that sequence IDs cached under the previous user can no longer be
			// downloaded after a new login.
			messageContentMap.clear();
			// Expected argument order is userId, name, props, icon, token, each a String.
			String userId=(String) ze.args[0];
			String name=(String) ze.args[1];
			String props=(String) ze.args[2];
			String icon=(String) ze.args[3];
			String token=(String) ze.args[4];
			
			System.out.println("==========开始登陆");
			User user = new User(userId,name,props,icon);
			IMClient.getInstance().login(user,true, token, new ResultCallback<String>() {

				@Override
				public void onError(int errorCode) {
					System.out.println("登陆失败：code ："+errorCode);
					// Login failures reach Unity through the shared error method with the SDK's
					// error code in the text.
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",   "登陆失败：code ："+errorCode);
				}

				@Override
				public void onSuccess(String data) {
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnLoginSuccessIMClient", data+"     登陆成功！");
					System.out.println(data+"     登陆成功！");
				}
			});

	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch StartRecording_ZEvent = new ZEventDispatch(){
	    public void Changed( final ZEvent ze ){
			// ze.arg is handed to setAudioPath and ze.arg1 to startRecording as the file name, in
			// that order on every start.
			String audiopath=(String) ze.arg;
			String mCurrentFileName=(String) ze.arg1;
			
			IMClient.getInstance().setAudioPath(audiopath);

			IMClient.getInstance().startRecording(mCurrentFileName, new PcmRecorder.PcmRecordListener() {

				@Override
				public void onRecordBuffer(int length, double volume) {

				}

				@Override
				public void onError(int errorCode) {
					System.out.println("录制错误,错误码：" +errorCode);
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",   "录制错误,错误码：" +errorCode);
				}

				@Override
				public void onRecordFinished(String filePath) {
					// The finished file path is passed to Unity unchanged.
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnRecordFinishedIMClient", filePath);
				}

				@Override
				public void onRecordStarted(boolean isSuccess) {
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnRecordStartedIMClient", isSuccess?"1":"0");
				}
			});
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch StopRecording_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){		
			// Only stops; the resulting file path arrives later through onRecordFinished of the
			// listener given when recording started.
			IMClient.getInstance().stopRecord();
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch InitPlayer_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){
	    	String audiopath=(String) ze.arg;
	    	
			// Must run before the start, stop and pause events, which act on whatever this call
			// prepared; player errors are only logged and never reach Unity, and completion sends
			// nothing.
			IMClient.getInstance().initPlayer(audiopath ,new AudioPlayer.PlayerListener() {	
				@Override
				public void onError(int errorCode) {
					System.out.println("初始化播放 错误  code:"+errorCode);
				}
				
				@Override
				public void onStop() {
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnRecordingPlayStopIMClient", "停止回调");
				}
				
				@Override
				public void onStart() {
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnRecordingPlayStartIMClient", "开始回调");
				}
				
				@Override
				public void onPause() {
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnRecordingPlayPauseIMClient", "暂停回调");
				}
				
				@Override
				public void onCompleted() {
				}
			});
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch StartPlay_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){		
	    	// Plays whatever the last initPlayer event prepared.
	    	IMClient.getInstance().startPlay();
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch StopPlay_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){		
	    	IMClient.getInstance().stopPlay();
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch PausePlay_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){		
	    	IMClient.getInstance().pausePlay();
	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch SendUpAudioMsg_ZEvent = new ZEventDispatch(){
	    public void Changed( final ZEvent ze ){	
			// Expected order is name, path, isGroup, state, extend; isGroup and state are integer
			// strings, where isGroup "1" means a group message and any other number does not, and
			// a non-numeric value throws NumberFormatException before anything is built.
			String name = (String) ze.args[0];
			String path = (String) ze.args[1];
			String isGroup = (String) ze.args[2];
			String state = (String) ze.args[3];
			String extend = (String) ze.args[4];
			
			System.out.println("======name:"+name+"   path:"+path+"   isGroup:"+isGroup+"    state:"+state+"    extend:"+extend);
			
			IMClient.getInstance().buildAudioMsg(name, path, Integer.parseInt(isGroup)==1, Integer.parseInt(state), extend,
						new BuildMsgResultCallback<CommonMsgContent>() {
					@Override
					public void onSuccess(CommonMsgContent content) {
						System.out.println("构建消息成功，msg--消息");
						// Building and sending are two steps: only a successfully built message is
						// sent, with a timeout value of 60000.
						SendUpMessage(content,60000L);
					}

					@Override
					public void onError(Object msgID, int errorCode) {
						System.out.println(msgID+"语音消息架构失败，错误码："+errorCode);
						UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",   "语音消息架构失败，错误码："+errorCode);
					}
				});



	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch DownloadMsg_ZEvent = new ZEventDispatch(){
	    public void Changed( ZEvent ze ){
			// Only args[1] and args[4] affect the download: args[1] is the sequence ID text
			// announced by OnReceiveMessageIMClient, and args[4] is echoed back with the result;
			// the others are only logged.
			String name = (String) ze.args[0];
			String msg = (String) ze.args[1];
			String isGroup = (String) ze.args[2];
			String state = (String) ze.args[3];
			String extend = (String) ze.args[4];
			
			System.out.println("======name:"+name+"   msg:"+msg+"   isGroup:"+isGroup+"    state:"+state+"    extend:"+extend+"    "+messageContentMap.size());
			for (Long key : messageContentMap.keySet()) { 
				System.out.println("Key = " + key); 
			}
			// Long.parseLong throws NumberFormatException on text that is not a whole number, so a
			// malformed ID ends the handler without any reply to Unity.
			Long seqID = Long.parseLong(msg);
			if(messageContentMap.containsKey(seqID)){
				// downloadFile takes a CommonMsgContent, so the cached MessageContent is cast to
				// that type here.
				IMClient.getInstance().downloadFile((CommonMsgContent) messageContentMap.get(seqID), false, new ResultCallback() {
					
					@Override
					public void onSuccess(Object data) {
						DownloadInfo fileInfo =new DownloadInfo(data);
						// Reply is the downloaded file path and the extend argument joined by ';',
						// for example "path/to/file;abc" when extend is "abc".
						UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnDownloadMsgIMClient",   fileInfo.getFilePath()+";"+extend);
					}
					
					@Override
					public void onError(int errorCode) {
						System.out.println("下载失败，错误码：" + errorCode);
						UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",   "下载失败，错误码："+errorCode);
					}
				});
				// The entry is removed as soon as the download is started, not when it finishes,
				// so the same sequence ID cannot be downloaded a second time even if this attempt
				// fails.
				messageContentMap.remove(seqID);
			}else{
				// An unknown or already downloaded sequence ID is reported back with the ID
				// appended to the error text.
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "玩家没有收到该条语音！"+msg );
			}

	    }
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch AddUserByGroup_ZEvent = new ZEventDispatch(){
		public void Changed( ZEvent ze ){
			// args[0] is passed on as the gid that AddUserByGroup compares with getGid; args[1] is
			// read through toString and parsed as the integer type that is echoed back on success.
			String groupName = (String) ze.args[0];
			int type = Integer.parseInt(ze.args[1].toString());

			System.out.println("======groupName:"+groupName);
			AddUserByGroup(groupName,type);
		}
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch RemoveUserByGroup_ZEvent = new ZEventDispatch(){
		public void Changed( ZEvent ze ){
			String groupID = (String) ze.args[0];

			System.out.println("=====groupID:"+groupID);
			// Unity hears about a leave only if it fails; a successful exitGroup only logs.
			exitGroup(groupID);
		}
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch CreateGroup_ZEvent = new ZEventDispatch(){
		public void Changed( ZEvent ze ){		
			// Expected order is type, group name, group type, message; type accepts any object
			// whose toString is an integer, and the last two go into the create request as "type"
			// and "msg".
			final int type = Integer.parseInt(ze.args[0].toString());
			final String groupName = ze.args[1].toString();
			String mGroupType = (String) ze.args[2];
			String msg = (String) ze.args[3];

			// Searches all groups by name first, so an existing group with the same name is reused
			// instead of creating a duplicate.
			IMClient.getInstance().searchGroup(groupName, new ResultCallback<List<Group>>() {
				@Override
				public void onSuccess(List<Group> datas) {
					System.out.println("全服查询群组成功");
					boolean isExist = false;
					for (int i = 0; i < datas.size(); i++) {
						System.out.println("AddUserByGroup 群名称：" + datas.get(i).getgName()+"    "+datas.get(i).getGid());
						// Names must match exactly, and the first match wins. This path replies
						// "groupId;type" like createGroup on the same Unity method.
						if (datas.get(i).getgName() == groupName
								|| datas.get(i).getgName().equals(groupName)) {
							isExist = true;
							UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnCreateGroupSuccessIMClient",    datas.get(i).getGid()+";"+type );
							break;
						}
					}
					if (!isExist) {
						// No group with an exactly equal name was found, so a new one is created.
						createGroup(type,groupName,mGroupType,msg);
					}
				}
				@Override
				public void onError(int errorCode) {
					System.out.println("全服查询群组失败！错误码："+errorCode);
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "全服查询群组失败！错误码："+errorCode);
					// A failed search is reported and still falls through to creating the group,
					// so Unity can receive both an error and a later create success for one
					// request.
					createGroup(type,groupName,mGroupType,msg);
				}
			});
		}
	};
	///////////////////////////////////////////////////////////////////////////////////
	private ZEventDispatch CheckGroup_ZEvent = new ZEventDispatch(){
		public void Changed( ZEvent ze ){
			// The expected format is "gid_type;gid_type", for example "g1_2;g3_0". Every entry
			// needs a '_' followed by an integer, because the join loop reads GroupAndType[1]. An
			// empty string lists no group, so every group is left.
			String[] GroupIds = ((String) ze.args[0]).split(";");

			// Fetches the current user's groups and reconciles them with the requested list in two
			// passes: joining what is missing, then leaving what is not requested.
			IMClient.getInstance().getGroupList(new ResultCallback<List<Group>>() {

				@Override
				public void onSuccess(List<Group> groupList) {
					///////////////////////////////////////////////////////////////////////
					for (int j = 0; j < GroupIds.length; j++) {//加入进来的群组
						String[] GroupAndType = GroupIds[j].split("_");
						if(!GroupIds[j].isEmpty() && !IsExistGroup(groupList,GroupAndType[0])){
							AddUser(GroupAndType[0],Integer.parseInt(GroupAndType[1]));
						}
					}
					///////////////////////////////////////////////////////////////////////
					for (int i = 0; i < groupList.size(); i++) {//所有群组进行进行匹配筛选
						System.out.println(groupList.get(i).getGid()+"======"+IsExistGroup(groupList.get(i),GroupIds));
						if(!IsExistGroup(groupList.get(i),GroupIds)){
							exitGroup(groupList.get(i).getGid());
						}
					}
					///////////////////////////////////////////////////////////////////////
				}

				@Override
				public void onError(int errorCode) {
					System.out.println("获取用户群组信息失败："+errorCode);
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "获取用户群组信息失败："+errorCode);
				}
			});
		}
	};
	///////////////////////////////////////////////////////////////////////////////////
	private void SendUpMessage(CommonMsgContent content,long timeOut) {
		// Success reports to Unity as the local message ID and the timestamp joined by '_', and
		// failure reports through the shared error method with the message ID and code.
		IMClient.getInstance().sendMessage(content, timeOut, new SendMessageCallback<String>() {

	        @Override
	        public void onSuccess(String msgID, long timeStamp) {
	            System.out.println("语音发送成功!"+ "   消息在本地唯一性标志:" + msgID + "\n 消息在服务端的唯一性标志：" + timeStamp);
	            UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnSendMessageSuccessIMClient",    msgID + "_" + timeStamp );
	        }

	        @Override
	        public void onFaile(String msgID, int errorCode) {
	            System.out.println("语音发送失败"+msgID+ "\n coed码："+errorCode);
	            UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "语音发送失败"+msgID+ "\t coed码："+errorCode);
	        }
	    });
	}
	///////////////////////////////////////////////////////////////////////////////////
	private boolean IsExistGroup(List<Group> groupList,String groupId){
		boolean isExist = false;
		for (int i = 0; i < groupList.size(); i++) {
			if(groupList.get(i).getGid()==groupId||groupList.get(i).getGid().equals(groupId)){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	///////////////////////////////////////////////////////////////////////////////////
	private boolean IsExistGroup(Group group,String[] groupIdAndtype){
		boolean isExist = false;
		for (int i = 0; i < groupIdAndtype.length; i++) {
			String[] GroupAndType = groupIdAndtype[i].split("_");
			if(GroupAndType[0]==group.getGid()||group.getGid().equals(GroupAndType[0])){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	///////////////////////////////////////////////////////////////////////////////////
	private void AddUserByGroup(final String gid,final int type){
		// Looks up the current groups so a user who is already a member is not sent a join
		// request.
		IMClient.getInstance().getGroupList(new ResultCallback<List<Group>>() {
			@Override
			public void onError(int errorCode) {
				System.out.println("获取用户群组信息失败："+errorCode);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "获取用户群组信息失败："+errorCode);
			}
			@Override
			public void onSuccess(List<Group> groupList) {
				boolean isExist = false;
				for (int i = 0; i < groupList.size(); i++) {
					System.out.println("********"+groupList.get(i).getGid()+"     "+groupList.get(i).getgName());
					// The loop has no break, so every group is visited and logged even after a
					// match is found.
					if(groupList.get(i).getGid()==gid||groupList.get(i).getGid().equals(gid)){
						isExist = true;
					}
					
				}
				if(!isExist){
					AddUser(gid,type);
				}else{
					System.out.println("用户存在群组....."+gid+"    ");
					// An existing membership gets the same "gid;type" reply as a successful join,
					// so Unity sees no difference between the two.
					UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnAddUserByGroupSuccessIMClient",    gid+";"+type );
				}
			}
		});
	}
	///////////////////////////////////////////////////////////////////////////////////
	private void AddUser(final String groupID,final int type){
		System.out.println("用户不存在群组加入....."+groupID);
		Map<String, String> joinGroupParams = new HashMap<>();
		joinGroupParams.put("gid", groupID);
		IMClient.getInstance().joinToGroup(joinGroupParams, new ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				System.out.println("添加群成员成功！" + data);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnAddUserByGroupSuccessIMClient",    groupID+";"+type );
			}
			@Override
			public void onError(int errorCode) {
				System.out.println("添加群成员失败:" + errorCode);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",       "添加群成员失败:" + errorCode);
			}
		});
	}
	///////////////////////////////////////////////////////////////////////////////////
	private void createGroup(final int type,final String groupName,String mGroupType,String msg) {
		Map<String, String> creGroupParams = new HashMap<>();

		System.out.println("groupName:"+groupName+"    mGroupType:"+mGroupType);
		creGroupParams.put("gname", groupName);
		creGroupParams.put("type", mGroupType);
		creGroupParams.put("msg", msg);
		IMClient.getInstance().createGroup(creGroupParams, new ResultCallback<String> () {
			@Override
			public void onSuccess(String groupId) {
				System.out.println("群组创建成功！" + groupId+"      "+groupName);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnCreateGroupSuccessIMClient",    groupId+";"+type );
			}
			@Override
			public void onError(int errorCode) {
				System.out.println("群组创建失败！错误码：" + errorCode);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "群组创建失败！错误码："+ errorCode);
			}
		});
	}
	///////////////////////////////////////////////////////////////////////////////////
	private void exitGroup(String mGroupID) {
		final Map<String, String> exitGroupParams = new HashMap<>();
		exitGroupParams.put("gid", mGroupID);
		IMClient.getInstance().exitFromGroup(exitGroupParams, new ResultCallback<String>() {
			@Override
			public void onError(int errorCode) {
				System.out.println("退出群组失败, 错误码：" + errorCode);
				UnityPlayer.UnitySendMessage( mainActivity.UnitySkdCallBack, "OnBuildAudioMsgErrorIMClient",    "退出群组失败！错误码："+errorCode);
			}

			@Override
			public void onSuccess(String data) {
				System.out.println("退出群组成功," + data);
			}
		});
	}
}
