/*
 * Builds the outgoing chat messages of this client: the ImMessage envelope, the CommonMsgContent
 * inside it, and read receipt content. Text content is built and stored locally at once. Image,
 * audio and video files are checked, hashed with md5, copied into a per-type cache folder under
 * that md5, stored with state 1, then uploaded through the shared CloudStorage instance. The
 * storage callbacks add the returned file id to the body, store the message again and report
 * through BuildMsgResultCallback, or set the stored state to 0 on failure.
 */
package com.iflytek.cloud.im.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.service.MessageDatabase;
import com.iflytek.cloud.im.core.service.SessionInfo;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.MessageBody;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.TextMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and keeps no state of its own; the shared state it touches is the
 * preference store, SessionInfo, MessageDatabase and the CloudStorage singleton, whose upload path
 * each media builder sets before uploading.
 */
public class MessageBuilder{
	
	/**
	 * 构建ImMessage
	 * @param isPcVersion 是否是PC版本
	 * @param appid appid
	 * @param contentJson msgContent对象转换的json
	 * 
	 * @return ImMessage
	 */
	public static ImMessage buildGeneralMessage(boolean isPcVersion,String appid,String contentJson){
		// Envelope for an ordinary message: cmd 1, service type 1 and a fixed version string;
		// device type is 3 when isPcVersion is true, else 1. contentJson is stored as given, with
		// no check.
		ImMessage mMsg = new ImMessage();
		mMsg.setCmd(1);
		mMsg.setServiceType(1);
		mMsg.setVersion("1.2.0");
		mMsg.setAppid(appid);
		mMsg.setContent(contentJson);
		mMsg.setDeviceType(isPcVersion?3:1);
		return mMsg;
	}
	
	/**
	 * 构建已读回执的ImMessage
	 * @param isPcVersion 是否是PC版本
	 * @param appid appid
	 * @param contentJson msgContent对象转换的json
	 * @return ImMessage
	 */
	public static ImMessage buildReadReceiptMessage(boolean isPcVersion,String appid,String contentJson){
		ImMessage mMsg = new ImMessage();
		// Same fields as buildGeneralMessage except cmd, which is 3 here instead of 1.
		mMsg.setCmd(3);
		mMsg.setServiceType(1);
		mMsg.setVersion("1.2.0");
		mMsg.setAppid(appid);
		mMsg.setContent(contentJson);
		mMsg.setDeviceType(isPcVersion?3:1);
		return mMsg;
	}
	
	
	/**
	 * 构建基础的CommonContent
	 * 
	 * @param receiverId　被发送的对象用户id
	 * @param isGroupChat 是否是群聊
	 * @param postTypeAsk 发送类型
	 * @param msgBody 消息体
	 * 
	 * @return CommonContent
	 */
	public static CommonMsgContent buildGeneralContent(String receiverId,Boolean isGroupChat,int postTypeAsk,String ext,MessageBody msgBody){
		CommonMsgContent commonMsgContent = new CommonMsgContent();
		// Each call makes a new random UUID as the client message id, so two calls with the same
		// input give two distinct messages.
		commonMsgContent.setcMsgID(UUID.randomUUID().toString());
		// The sender is the stored CURRENT_USER_ID preference; if none is stored it is null.
		commonMsgContent.setSender(PreferenceUtil.getInstance().getString("CURRENT_USER_ID", null));
		commonMsgContent.setReceiver(receiverId);
		// isGroupChat is a Boolean and is unboxed here, so null throws NullPointerException; true
		// gives recvType 1, false gives 0.
		commonMsgContent.setRecvType(isGroupChat?1:0);
		commonMsgContent.setEnabledPush(true);
		// The body's string form is copied now, so a later change to the body object needs
		// setMsgBody again, as the upload callbacks do.
		commonMsgContent.setMsgBody(msgBody.msg2String());
		commonMsgContent.setPostType(postTypeAsk);
		// Send time is in whole seconds, truncated: 12345 ms gives 12.
		commonMsgContent.setSendTime(System.currentTimeMillis()/1000);
		commonMsgContent.setHasRead(1);
		commonMsgContent.setExt(ext);
		return commonMsgContent;
	}
	
	/**
	 * 构建已读回执接收者的内容体
	 * @return 已读回执类的MessageContent
	 * **/
	public static MessageContent buildReadReceiptContent(int recvType, String sender, long maxID){
		MessageContent messageContent =  new MessageContent();
		messageContent.setcMsgID(UUID.randomUUID().toString());
		messageContent.setRecvType(recvType);
		messageContent.setSender(sender);
		//接收者是当前登录的用户
		messageContent.setReceiver(PreferenceUtil.getInstance().getString("CURRENT_USER_ID", null));
		// seqID carries maxID unchanged; the sender is the peer passed in, not the current user.
		messageContent.setSeqID(maxID);
		return messageContent;
	}
	
	/**
	 * 构建发送图片消息体
	 * @param filePath
	 * @return 图片消息内容
	 */
	public static CommonMsgContent buildImgMsgContent(String receiverId,String filePath,Boolean isGroupChat,String ext,final BuildMsgResultCallback<CommonMsgContent> callback){
		// Input errors go to the callback with a null message id and the method returns null;
		// nothing is stored or uploaded in those cases.
		if(TextUtils.isEmpty(receiverId)){
			callback.onError(null, IMClientError.ERROR_NULL_PARAMETER);
			return null;
		}
		
		File file = new File(filePath);
		if(!file.exists()){
			callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
			return null;
		}

		try {
			// Takes the text after the last slash: "/sdcard/a.jpg" gives "a.jpg"; with no slash
			// lastIndexOf returns -1, so the whole path is used.
			String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
			final String fmt = FileUtil.parseFileFormat(fileName);
			final int size = FileUtil.getBitmapSize(filePath);
			
			// The limit is 5 MiB (5242880 bytes); exactly 5242880 passes. The size comes from
			// getBitmapSize, not from the file length.
			if(size > 1024*1024*5){
				callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
				return null;
			}
			String md5 = "";
			try {
				md5 = FileUtil.getFileMd5(filePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
				return null;
			}
			// The md5 serves as cache name, body name and upload file name. The return value is
			// ignored; if this md5 is already in the image cache, the copy is skipped.
			copyFileToCache(filePath,1,md5);
			/**
			 * img:{
			 * 		"text":"描述",
			 * 		"name":"文件名",
			 * 		"fid":"存储返回的fileID",
			 * 		"fmt":"",
			 * 		"md5":""
			 * }
			 */
			final JSONObject msgJson = new JSONObject();
			msgJson.put("text", "图片");
			msgJson.put("name", md5);
			msgJson.put("md5", md5);
			msgJson.put("fmt", fmt);
			// The JSON has no fid yet; it is added only when the upload answers.
			msgJson.put("size", size);
			/**生成msgBody成功***/
			MessageBody imageMsg = new ImageMsg(msgJson);
			//生成ImageMsg
			final CommonMsgContent msgContent = MessageBuilder.buildGeneralContent(receiverId, isGroupChat, 0,ext, imageMsg);
			// Type 1 marks an image; state 1 marks the message as being sent, which the failure
			// paths reset to 0.
			msgContent.setMsgType(1);
			msgContent.setState(1);
			//发送之前先保存一个本地记录，标记发送中
			saveMessage(msgContent);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("fileName", md5);
			params.put("token", SessionInfo.token);
			params.put("uid", SessionInfo.getUserId());
			params.put("fmt", fmt);
			// Set right before each upload because every media builder changes this path on the
			// shared singleton.
			CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathImg());
			// The upload is asynchronous: the method returns msgContent at once with a body
			// lacking fid, and the caller gets the full body only through callback.onSuccess.
			CloudStorage.getCloudStorage().uploadSmallFile(params, new HttpResponseListener() {
				
				@Override
				public void onSuccess(long requestID, ResponseParameters response) {
					//上传成功后会返回fileId，这个时候会构建新的msgBody
					
					LogDebug.d("MessageBuilder","image upload to storage successed");
					
					//取出文件id，更新msgbody
					final String fid = response.getFid();
					try {
						// msgJson is the same object filled above, so fid is added to the earlier
						// fields and the rebuilt body replaces the stored one.
						msgJson.put("fid", fid);
						MessageBody newBody = new ImageMsg(msgJson);
						msgContent.setMsgBody(newBody.msg2String());
						//保存成功新生成的msgBody
						saveMessage(msgContent);
						callback.onSuccess(msgContent);
					} catch (JSONException e) {
						LogDebug.e("MessageBuilder","build image msg failed");
						updateMessageState(msgContent.getCMsgID(), 0);
						callback.onError(msgContent.getCMsgID(),IMClientError.ERROR_JSONEXCEPTION);
					}
				}
				
				@Override
				public void onFailed(long requestID, int errorID) {
					//上传失败，将这条消息的状态设置成0（不正在发送）
					LogDebug.d("MessageBuilder","image upload to storage failed");
					// The error is reported before the state change, which runs on its own thread,
					// so a callback that reads the database at once may still see state 1.
					callback.onError(msgContent.getCMsgID(), errorID);
					updateMessageState(msgContent.getCMsgID(), 0);
				}
			});
			return msgContent;
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onError(null, IMClientError.ERROR_JSONEXCEPTION);
		}
		return null;
	}
	/**
	 * @param postType 只接受0、2、8
	 * */
	public static CommonMsgContent buildAudioMsgContent(String receiver,String audioPath,boolean isGroupChat,int postType,String ext,final BuildMsgResultCallback<CommonMsgContent> callback){
		
		if(TextUtils.isEmpty(receiver)){
			callback.onError(null, IMClientError.ERROR_NULL_PARAMETER);
			return null;
		}
		
		File file = new File(audioPath);
		if(!file.exists()){
			callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
			return null;
		}
		
		// Only postType 0, 2 or 8 is accepted. buildGeneralContent below is still given 0, and the
		// real value is set afterwards.
		if(postType != 0 && 
			postType != 2 && 
			postType != 8){
			
			callback.onError(null,IMClientError.ERROR_PARAMETER);
			return null;
		}
		
		try {
			int index = audioPath.lastIndexOf("/");
			LogDebug.d("MessageBuilder","audioPath is: "+audioPath);
			String fileName = audioPath.substring(index+1);
			final String fmt = FileUtil.parseFileFormat(fileName);
			
			//size固定等于byte
			double size = FileUtil.getFileSize(audioPath);
			//转换成秒，按每秒32000字节计算
			DecimalFormat df = new DecimalFormat("######0.00");   
			// Assumes 32000 bytes per second and keeps two decimals: 48000 bytes gives "1.50",
			// 64000 gives "2.00". It is computed before the size check, so a file rejected below
			// is still logged with a duration.
			String duration = df.format(size/32000.0);
			LogDebug.d("MessageBuilder","durtaion is:"+duration);
			
			// Same 5 MiB limit as images, checked here against the file length.
			if(size>5*1024*1024){
				callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
				return null;
			}
			
			String md5 = "";
			try {
				md5 = FileUtil.getFileMd5(audioPath);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				LogDebug.w("MessageBuilder", "get MD5 failed");
				callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
				return null;
			}
			
			// Type 2 selects the audio cache folder.
			copyFileToCache(audioPath, 2,md5);
			
			//先构建json
			final JSONObject msgJson = new JSONObject();
			msgJson.put("dur", duration);
			msgJson.put("md5", md5);
			msgJson.put("fmt", fmt);
			msgJson.put("name", md5);
			msgJson.put("size", size);
			/**生成msgBody成功***/
			final AudioMsg audioMsg = new AudioMsg(msgJson);
			//生成消息内容
			final CommonMsgContent msgContent = MessageBuilder.buildGeneralContent(receiver, isGroupChat, 0,ext, audioMsg);
			msgContent.setMsgType(2);
			//content里面的posttype也要设置
			msgContent.setPostType(postType);
			msgContent.setState(1);
			//发送之前先保存一个本地记录，标记发送中
			saveMessage(msgContent);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", SessionInfo.token);
			params.put("uid", SessionInfo.getUserId());
			params.put("fileName", md5);
			params.put("fmt", fmt);
			CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathAudio());
			CloudStorage.getCloudStorage().uploadSmallFile(params, new HttpResponseListener() {
				
				@Override
				public void onSuccess(long requestID, ResponseParameters response) {
					//上传成功后会返回fileId，这个时候会构建新的msgBody
					//取出文件id，更新msgbody
					final String fid = response.getFid();
					try {
						//pcm文件上传后以spx格式和返回的文件名记录
						if(fmt.equals("pcm")){
							msgJson.put("fmt", "spx");
							msgJson.put("name", response.getFileName());
						}
						msgJson.put("fid", fid);
						MessageBody newMsgBody = new AudioMsg(msgJson);
						LogDebug.d("MessageBuilder", "buildMsg Success,newBody is: "+newMsgBody.msg2String());
						msgContent.setMsgBody(newMsgBody.msg2String());
						//保存成功新生成的msgBody
						saveMessage(msgContent);
						callback.onSuccess(msgContent);
						
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onError(msgContent.getCMsgID(), IMClientError.ERROR_JSONEXCEPTION);
						updateMessageState(msgContent.getCMsgID(), 0);
					}
				}
				
				@Override
				public void onFailed(long requestID, int errorID) {
					//上传失败，将这条消息的状态设置成0（不正在发送）
					callback.onError(msgContent.getCMsgID(), errorID);
					updateMessageState(msgContent.getCMsgID(), 0);
				}
			});
			return msgContent;
		
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onError(null, IMClientError.ERROR_JSONEXCEPTION);
		}
		
		return null;
	}
	 
	
	/**
	 * 构建发送视频的消息体
	 * @param filePath 视频地址
	 * @param thumbPath 缩略图地址
	 * @return 视频消息内容
	 */
	public static CommonMsgContent buildVideoMsgContent(String receiverId,boolean isGroupChat,String filePath,String thumbPath,String ext,final BuildMsgResultCallback<CommonMsgContent> callback){
		
		if(TextUtils.isEmpty(receiverId)){
			callback.onError(null, IMClientError.ERROR_NULL_PARAMETER);
			return null;
		}
		
		File file = new File(filePath);
		// Both the video and its thumbnail must exist; either one missing gives
		// ERROR_FILE_NOT_FOUND.
		File thumbFile = new File(thumbPath);
		if(!file.exists() || ! thumbFile.exists()){
			callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
			return null;
		}
		
		//获取到后缀名
		final String videoFmt        = FileUtil.parseFileFormat(filePath.substring(filePath.lastIndexOf("/")+1));
		final String thumbnailFmt	= FileUtil.parseFileFormat(thumbPath.substring(thumbPath.lastIndexOf("/")+1));
		
		// The video is measured by file length and the thumbnail with getBitmapSize; each must be
		// at most 5242880 bytes on its own.
		final int videoSize			= FileUtil.getFileSize(filePath);
		final int thumbnailSize 	= FileUtil.getBitmapSize(thumbPath);
		
		if(videoSize > 5242880  || thumbnailSize > 5242880){
			callback.onError(null,IMClientError.ERROR_FILE_TOO_BIG);
			return null;
		}
		String videoMd5 = "";
		String thumbMd5 = "";
		// As for image and audio, a failed md5 stops the send with ERROR_FILE_NOT_FOUND.
		try {
			videoMd5 = FileUtil.getFileMd5(filePath);
			thumbMd5 = FileUtil.getFileMd5(thumbPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onError(null,IMClientError.ERROR_FILE_NOT_FOUND);
			return null;
		}
		// Final copy of the thumbnail md5 for the listener below; thumbMd5 itself is assigned
		// twice, so it cannot be captured.
		final String thumbMd5b = thumbMd5;
		// Both files go to the video cache folder (type 3), each named by its own md5.
		copyFileToCache(filePath, 3,videoMd5);
		copyFileToCache(thumbPath, 3,thumbMd5);
		
		try {
			final JSONObject msgJson = new JSONObject();
			//视频类构建
			msgJson.put("md5", videoMd5);
			msgJson.put("name", videoMd5);
			msgJson.put("fmt", videoFmt);
			msgJson.put("size", videoSize);
			
			//缩略图类构建
			msgJson.put("thumbName", thumbMd5);
			msgJson.put("thumbFmt", thumbnailFmt);
			msgJson.put("thumbMd5", thumbMd5);
			msgJson.put("thumbSize", thumbnailSize);
			/**视频的md5作为文件名***/
			final VideoMsg videoMsg = new VideoMsg(msgJson);
			//获取分辨率
			MediaMetadataRetriever retr = new MediaMetadataRetriever(); 
			String height, width, duration;
			try {
				retr.setDataSource(filePath);   
				height         = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);  
				width          = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);  
				duration       = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			} finally {
				// The retriever is released before parsing, also when reading fails, since only
				// the strings are needed afterwards. On newer SDKs release() declares IOException;
				// a failed release changes nothing read above.
				try {
					retr.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// These parses run before the message is saved, so a video without readable metadata
			// is rejected with nothing stored or uploaded.
			int videoWidth = Integer.parseInt(width);
			int videoHeight = Integer.parseInt(height);
			int dur= Integer.parseInt(duration);
			
			videoMsg.setHeight(videoHeight);
			videoMsg.setWidth(videoWidth);
			videoMsg.setDuration(dur);
			
			//生成消息内容
			LogDebug.d("MessageBuilder","buildVideoMsgContent: msg2String"+videoMsg.msg2String());
			// This body has neither fid nor thumbnail fid; both are set only after both uploads
			// succeed.
			final CommonMsgContent msgContent = MessageBuilder.buildGeneralContent(receiverId, isGroupChat, 0,ext, videoMsg);
			msgContent.setMsgType(3);
			msgContent.setState(1);
			//发送之前先保存一个本地记录，标记发送中
			saveMessage(msgContent);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", SessionInfo.getUserId());
			params.put("token", SessionInfo.token);
			params.put("fileName", videoMd5);
			params.put("fmt", videoFmt);
			CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathVideo());
			
			// Two uploads run in sequence: the video first, then the thumbnail from the video's
			// success callback. The message is saved with both ids and onSuccess is called only
			// when both succeed; either failure resets the state to 0 and reports the error.
			CloudStorage.getCloudStorage().uploadSmallFile(params, new HttpResponseListener() {
				
				@Override
				public void onSuccess(long requestID, ResponseParameters response) {
					//上传成功后会返回fileId，这个时候会构建新的msgBody
					LogDebug.d("MessageBuilder","视频上传成功");
					String fid = response.getFid();
					
					//上传完视频就上传缩略图
					Map<String, String> thumbParams = new HashMap<String, String>();
					thumbParams.put("uid", SessionInfo.getUserId());
					thumbParams.put("token", SessionInfo.token);
					thumbParams.put("fileName", thumbMd5b);
					thumbParams.put("fmt", thumbnailFmt);
					// Set again because another builder may have switched the shared path between
					// the two uploads.
					CloudStorage.getCloudStorage().setUploadPath(FileConstant.getPathVideo());
					CloudStorage.getCloudStorage().uploadSmallFile(thumbParams, new HttpResponseListener() {
						
						@Override
						public void onSuccess(long requestID, ResponseParameters response) {
							LogDebug.d("MessageBuilder","缩略图上传成功");
							//如果两个文件都上传成功，就会保存的本地
							String fidThumb = response.getFid();
							// fid is the video id captured from the enclosing callback.
							videoMsg.setFid(fid);
							videoMsg.setThumbnailFid(fidThumb);
							msgContent.setMsgBody(videoMsg.msg2String());
							saveMessage(msgContent);
							//发送成功
							callback.onSuccess(msgContent);
						}
						
						@Override
						public void onFailed(long requestID, int errorID) {
							LogDebug.e("MessageBuilder","upload thumbnail failed");
							//缩略图上传失败，就将这条消息的状态设置成0（不正在发送）
							updateMessageState(msgContent.getCMsgID(), 0);
							callback.onError(msgContent.getCMsgID(),errorID);
						}
					});
				}
				
				@Override
				public void onFailed(long requestID, int errorID) {
					//视频上传失败
					LogDebug.e("MessageBuilder","upload video file failed");
					//将这条消息的状态设置成0（不正在发送）
					updateMessageState(msgContent.getCMsgID(), 0);
					callback.onError(msgContent.getCMsgID(),errorID);
				}
			});
			
			return msgContent;
				
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onError(null, IMClientError.ERROR_JSONEXCEPTION);
		} catch (IllegalArgumentException e) {
			// A file the retriever cannot read, or one without width, height or duration
			// (NumberFormatException).
			e.printStackTrace();
			callback.onError(null, IMClientError.ERROR_PARAMETER);
		}
		return null;
	}
	
	
	/**
	 * 构建文本消息
	 */
	public static CommonMsgContent buildTextMsgcontent(String receiver,String textBody,boolean isGroupChat,int posttype,String ext){
		//检查参数合法性
		if(TextUtils.isEmpty(receiver) || (posttype!=0 && 
				posttype!=1 && posttype!=4)){
			// An empty receiver or a post type other than 0, 1 or 4 returns null without a
			// callback or a stored record.
			return null;
		}
		
		CommonMsgContent msgContent = null;
		try {
			MessageBody textMsg = new TextMsg(textBody);
			msgContent = MessageBuilder.buildGeneralContent(receiver, isGroupChat, posttype,ext, textMsg);
			// Type 0 marks text and state 1 marks it as being sent; no upload follows, so the
			// saved body is already complete.
			msgContent.setMsgType(0);
			msgContent.setState(1);
			msgContent.setOtherSideRead(0);
			//发送之前先保存一个本地记录，标记发送中
			saveMessage(msgContent);
		} catch (Exception e) {
			LogDebug.e("MessageBuilder","buildTextMsgcontent failed:"+e);
			// Any exception, including one from saving, yields null rather than a partly built
			// message.
			msgContent = null;
		}
		
		return msgContent;
	}
	
	/**
	 * Saves before the caller goes on: a save still running when the message is sent would
	 * overwrite the seq and sent state that the server's answer stores.
	 */
	private static void saveMessage(final CommonMsgContent content){
		LogDebug.d("MessageBuilder","saveMessage: content:"+content);
		MessageDatabase.getInstance().saveMessage(content);
	}
	
	/**
	 * Runs on its own thread. The caller does not wait for the state change.
	 */
	private static void updateMessageState(final String cmsgId,final int newState){
		// Each call starts a new thread, so two updates for the same message have no fixed order.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageDatabase.getInstance().updateMessageState(cmsgId, newState);
				
			}
		}).start();
	}
	
	/**
	 * Copies a source file into the cache folder for its type (1 image, 2 audio, 3 video) under
	 * the given name. Returns false for an unknown type, a missing source, an existing target or
	 * an I/O error, and true after a full copy; an existing target is left as is, so a file whose
	 * md5 is already cached is not copied again.
	 */
	private static boolean copyFileToCache(String filePath,int fileType,String fileName){
		String pathDes = null;
		switch (fileType) {
		case 1:
			pathDes = FileConstant.getPathImg();
			break;
		case 2:
			pathDes = FileConstant.getPathAudio();
			break;
		case 3:
			pathDes = FileConstant.getPathVideo();
			break;
		default:
			return false;
		}
		
		File fileSrc = new File(filePath);
		if(!fileSrc.exists()){
			return false;
		}
		
		File fileDes = new File(pathDes+"/"+fileName);
		
		if(fileDes.exists()){
			return false;
		}
		
		FileOutputStream fileOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			// The output opens first, so if opening the input fails, an empty target already
			// exists and the catch deletes it.
			fileOutputStream = new FileOutputStream(fileDes);
			fileInputStream = new FileInputStream(fileSrc);
			int byteread = 0; 
			byte[] buffer = new byte[10000];
			
			// Writes only the bytes each read returns, until read gives -1; with full reads, a
			// 25000-byte file is copied as 10000, 10000 and 5000 bytes.
			while ((byteread = fileInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, byteread);
			}  
		} catch (IOException e) {
			// A partial copy is not kept, or its name would block every later copy.
			e.printStackTrace();
			fileDes.delete();
			return false;
		}finally {
			try {
				if (fileInputStream != null) 
					fileInputStream.close();
				if (fileOutputStream != null) 
					fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
}
