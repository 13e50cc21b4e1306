/*
 * Builds the HttpRequest objects the client sends to the messaging server, with one static factory
 * per operation: user import, login and logout registration, device connect and disconnect frames,
 * message upload and acknowledgement, message sync, and group management. Most methods read appid,
 * token, uid, sid and device id from SessionInfo's static fields at call time, so a request
 * carries whatever values were stored when it was built. Requests come in two shapes. One is a
 * JSON body posted to a full endpoint URL with a JSON Content-Type. The other is a bodiless or
 * message-body request on the path "/", identified by X-Sid, X-Appid, X-Token and X-Sub headers.
 * The methods here only build and return requests; none of them sends one.
 */
package com.iflytek.cloud.im.core.entity;

import android.text.TextUtils;

import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.service.SessionInfo;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperVerifyMsg;
import com.iflytek.cloud.im.entity.msg.ImMessage;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and no fields, so each result depends only on the arguments and on
 * SessionInfo at the moment of the call.
 */
public class RequestBuilder {

	 /**
	  * Imports a user profile. uid and name are always put, while icon and props are added only
	  * when non-empty, and the icon goes under the key "icons". A JSONException is printed and the
	  * request is still built from the keys put before it.
	  */
	 public static HttpRequest buildImportUserRequest(User user){

	        JSONObject requestBody = new JSONObject();
	        try {
				// A fresh random UUID is made per call, so building the same request twice gives
				// two different cMsgID values; the group builders below do the same.
				requestBody.put("cMsgID", UUID.randomUUID().toString());
	            requestBody.put("uid", user.getUid());
	            requestBody.put("name", user.getName());
	           
	            if(!TextUtils.isEmpty(user.getIcon())){
	            	requestBody.put("icons", user.getIcon());
	            }
	            
	            if(!TextUtils.isEmpty(user.getProps())){
	            	requestBody.put("props", user.getProps());
	            }
	              
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		 
	        String url = "https://messaging.example:444/v1/user/import.do";
	        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
	        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
	        
	        // A missing appid is only logged, at warn level, and the header is still set with that
	        // empty or null value; the token check below logs at debug level and then does the
	        // same.
	        if(TextUtils.isEmpty(SessionInfo.appId)){
	        	LogDebug.w("RequestBuilder", "buildImportUserRequest: appid = null");
	        }
	        httpRequest.setHeader("X-Appid", SessionInfo.appId);
	        
	        if(TextUtils.isEmpty(SessionInfo.token)){    
	        	LogDebug.d("RequestBuilder", "buildImportUserRequest: token == null");
	        }
	        httpRequest.setHeader("X-Token", SessionInfo.token);

	        return httpRequest;
	    }
	 
	 
	 /**
	     * 构造出通过http请求登录的消息体
	     */
	    public static HttpRequest buildLoginRequest(boolean isTablet,boolean isReLogin) throws JSONException {

	        // Login and logout both post to the register endpoint and differ by cmd (1 here, 2 in
	        // logout) and by their extra flag. JSONException goes to the caller instead of being
	        // caught.
	        JSONObject requestBody = new JSONObject();

	        requestBody.put("appid", SessionInfo.appId);
	        requestBody.put("token", SessionInfo.token);
	        requestBody.put("did", SessionInfo.deviceId);
	        requestBody.put("uid", SessionInfo.getUserId());
	        
	        requestBody.put("cmd", 1);
	        
	        // force is 2 for a re-login and 1 otherwise; for example buildLoginRequest(true, true)
	        // sends force 2 and deviceType 3.
	        requestBody.put("force", isReLogin?2:1);
	        
	        requestBody.put("deviceType", isTablet?3:1); //设备类型:1-android, 3-pad

	        String url = "https://messaging.example:444/v1/IM/register.do";

	        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
	        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");

	        return httpRequest;
	    }

    /**
     * 构造登出消息体
     */
    public static HttpRequest buildLogoutRequest(boolean pushOff,boolean isTablet) throws JSONException {

        // Unlike login, logout reads uid from the SessionInfo.uid field directly instead of
        // through getUserId().
        JSONObject requestBody = new JSONObject();

        requestBody.put("appid", SessionInfo.appId);
        requestBody.put("token", SessionInfo.token);
        requestBody.put("did", SessionInfo.deviceId);
        requestBody.put("uid", SessionInfo.uid);

        requestBody.put("cmd", 2);
        requestBody.put("pushflag", pushOff ? 1 : 2); //是否屏蔽推送 ,1-屏蔽、2-正常
        requestBody.put("deviceType", isTablet?3:1); //设备类型:1-android, 3-pad

        String url = "https://messaging.example:444/v1/IM/register.do";

        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");

        return httpRequest;
    }

    /**
     * 构造设备连接到服务器时消息体
     *
     */
    public static HttpRequest buildDeviceLoginRequest() {

        // Has no body and a bare "/" path, so the session is identified only by the headers below.
        // It differs from the device logout request only in its X-Sub value.
        HttpRequest httpRequest = HttpRequest.create("/", null);

        httpRequest.setHeader("Host", "messaging.example:444");
        httpRequest.setHeader("X-Sid", SessionInfo.sid);
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);
        httpRequest.setHeader("X-Sub", "device_login");

        return httpRequest;
    }

    /**
     * 构造设备从服务器断开时消息体
     */
    public static HttpRequest buildDeviceLogoutRequest() {

        // Uses the same header set as the device login request; only X-Sub changes, to
        // device_logout.
        HttpRequest httpRequest = HttpRequest.create("/", null);

        httpRequest.setHeader("Host", "messaging.example:444");
        httpRequest.setHeader("X-Sid", SessionInfo.sid);
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);
        httpRequest.setHeader("X-Sub", "device_logout");

        return httpRequest;
    }

    /**
     * 构造消息的消息体
     */
    public static HttpRequest buildMsgRequest(ImMessage imMessage) throws JSONException, UnsupportedEncodingException {

        // The body is the message's own JSON text, and the X-Appid header below comes from the
        // message rather than from SessionInfo.
        String requestBody = imMessage.json2String();

        HttpRequest httpRequest = HttpRequest.create("/", requestBody);

        // Content-length counts UTF-8 bytes, not Java chars, because multi-byte characters make
        // the two differ: a body of two Chinese characters has length 2 but sends 6 bytes. This
        // getBytes call is the source of UnsupportedEncodingException.
        httpRequest.setHeader("Content-length", String.valueOf(requestBody.getBytes("utf-8").length));
        httpRequest.setHeader("Host", "messaging.example:444");
        httpRequest.setHeader("X-Sid", SessionInfo.sid);
        httpRequest.setHeader("X-Appid", imMessage.getAppid());
        httpRequest.setHeader("X-Token", SessionInfo.token);
        httpRequest.setHeader("X-Sub", "device_upload");

        return httpRequest;
    }


    /**
     * 构造系统通知的消息体
     */
    public static HttpRequest buildSystemNotifyRequest(String to, int objectType, int notifyType, int deviceType) {

    	 	// Sends a system notice to one user. The single recipient is wrapped in a one-element
    	 	// JSON array under "to", and the numeric type codes pass through unchanged.
    	 	JSONObject json = new JSONObject();
    	 	
    		JSONArray toUsers = new JSONArray();
    		toUsers.put(to);
    		
    		try {
    			json.put("to", toUsers);
    			json.put("objectType", objectType);
    			json.put("notifyType", notifyType);
    			json.put("deviceType", deviceType);
    			json.put("did", SessionInfo.deviceId);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

        String url = "https://messaging.example:444/v1/IM/sysNotify.do";
        HttpRequest httpRequest = HttpRequest.create(url, json.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);
        // Besides appid and token, this request also names the sender in an X-Uid header; no other
        // JSON builder here does so.
        httpRequest.setHeader("X-Uid", SessionInfo.getUserId());

        return httpRequest;
    }

    /**
     * 构造出消息ack的消息体
     */
    public static HttpRequest buildMsgAckRequest(long msgId, String sessionId) {

        // An ack has no body, hence the zero Content-length. The sid comes from the caller rather
        // than from SessionInfo, and no appid or token header is set.
        HttpRequest httpRequest = HttpRequest.create("/", null);

        httpRequest.setHeader("Content-length", String.valueOf(0));
        httpRequest.setHeader("Host", "messaging.example:444");
        httpRequest.setHeader("X-Sid", sessionId);
        httpRequest.setHeader("X-Ack-Only", "true");
        // The message id is sent as its decimal text, so msgId 42 gives the header value "42".
        httpRequest.setHeader("X-Ack-Id", String.valueOf(msgId));

        return httpRequest;
    }

    /**
     * 构造消息同步的消息体
     */
    public static HttpRequest buildSyncRequest(long seqId, JSONObject groupsSeqIds, boolean sync_p2p_flag) throws JSONException {

        // Sync puts its credentials in the body rather than in headers.
        JSONObject requestBody = new JSONObject();

        requestBody.put("appid", SessionInfo.appId);
        requestBody.put("uid", SessionInfo.getUserId());
        
        // The personal sequence id is sent only when sync_p2p_flag is true. With the flag false,
        // the body holds appid, uid, the group map when non-null, and token.
        if(sync_p2p_flag){
        	requestBody.put("userSeqID", seqId);
        }
        
        // org.json drops a key whose value is null, so a null groupsSeqIds leaves groupsSeqIDs out
        // of the body.
        requestBody.put("groupsSeqIDs", groupsSeqIds);
        requestBody.put("token", SessionInfo.token);
        String url = "https://messaging.example:444/v1/IM/syncMsgV3.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());

        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");

        return httpRequest;
    }

    /**
     * 构造创建群的消息体
     */
    public static HttpRequest buildCreateGroupRequest(String appid, String token, 
    		String uid, Map<String,String> param) {

        // Takes appid, token and owner uid as arguments instead of reading SessionInfo, so the
        // caller chooses which session the group is created under.
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("owner", uid);
            requestBody.put("gname", param.get("gname"));
            // Integer.valueOf throws NumberFormatException when "type" is missing or not a decimal
            // number, and the JSONException catch does not handle it; "1" becomes the integer 1.
            requestBody.put("type", Integer.valueOf(param.get("type")));
            requestBody.put("cMsgID", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/create.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", appid);
        httpRequest.setHeader("X-Token", token);

        return httpRequest;
    }

    /**
     * 邀请/申请加群
     */
    public static HttpRequest addMemberRequest(Map<String,String> param){
    	
         // Invites or applies for members. "members" must hold JSON array text, for example
         // ["u1","u2"], which is parsed into a real array rather than sent as a string.
         JSONObject requestBody = new JSONObject();

         try {
             requestBody.put("uid", SessionInfo.uid);
             requestBody.put("gid", param.get("gid"));
             requestBody.put("cMsgID", UUID.randomUUID().toString());
             
             String strMembers = param.get("members");
             // If the members text is not valid JSON, the JSONException skips members, type and
             // msg, and the body keeps only uid, gid and cMsgID.
             JSONArray jarr = new JSONArray(strMembers);
             requestBody.put("members", jarr);
             
             // The same NumberFormatException rule as in group creation applies to this "type"
             // value.
             requestBody.put("type", Integer.valueOf(param.get("type")));
             
             //验证消息
             String msg = param.get("msg");
             if(!TextUtils.isEmpty(msg)){
            	 requestBody.put("msg",msg);
             }
         } catch (JSONException e) {
             e.printStackTrace();
         }

         String url = "https://messaging.example:444/v1/group/add.do";
         HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
         httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
         httpRequest.setHeader("X-Appid", SessionInfo.appId);
         httpRequest.setHeader("X-Token", SessionInfo.token);

         return httpRequest;
    }
    
    /**
     * 加群
     */
    public static HttpRequest joinGroupRequest(Map<String,String> param){
    	
        // Join, exit and remove build the same body (gid, session uid, cMsgID) and differ only in
        // their endpoint.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("gid", param.get("gid"));
            requestBody.put("uid", SessionInfo.uid);
            requestBody.put("cMsgID", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/join.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }

    /**
     * 退群消息体
     */
    public static HttpRequest exitGroupRequest(Map<String,String> param) {
        // Builds the same body as join; only the exit endpoint differs.
        JSONObject requestBody = new JSONObject();
        try {
            
            requestBody.put("gid", param.get("gid"));
            requestBody.put("uid", SessionInfo.uid);
            requestBody.put("cMsgID", UUID.randomUUID().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/exit.do";

        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
    
    /**
     * 转让群主消息体
     */
    public static HttpRequest transferGroupOwnerRequest(Map<String,String> param){
        JSONObject requestBody = new JSONObject();
        try {
        	
            requestBody.put("gid", param.get("gid"));
            // The new owner is read from the map key "owner" but sent as "newowner", while uid is
            // the acting session user.
            requestBody.put("newowner", param.get("owner"));
            requestBody.put("uid", SessionInfo.uid);
         
            requestBody.put("cMsgID", UUID.randomUUID().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/transfer.do";

        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
    /**
     * 解散群消息体
     */
    public static HttpRequest removeGroupRequest(Map<String,String> param){
    	
        // Builds the same body as join and exit, posted to the remove endpoint.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("gid", param.get("gid"));
            requestBody.put("uid", SessionInfo.uid);
            requestBody.put("cMsgID", UUID.randomUUID().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/remove.do";

        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
    
    /**
     * 踢人
     */
    public static HttpRequest kickGroupers(Map<String,String> param){
    	
        // The members text is parsed before any key is put, so malformed JSON leaves the body
        // completely empty rather than partly filled.
        JSONObject requestBody = new JSONObject();
        try {
        	//踢出的群成员列表
            String strMembers = param.get("members");
            JSONArray jarr = new JSONArray(strMembers);
            
            requestBody.put("gid", param.get("gid"));
            requestBody.put("uid", SessionInfo.getUserId());
            requestBody.put("members", jarr);
            requestBody.put("cMsgID", UUID.randomUUID().toString());
            
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/kick.do";

        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    

    /**
     * 查看群信息
     */
    public static HttpRequest getGroupInfoRequest(Map<String,String> param){
    	
        JSONObject requestBody = new JSONObject();
        try {
        	// This builder, like kick, the manager changes, verify and group list, takes uid from
        	// SessionInfo.getUserId(). Add, join, exit, transfer and remove read the
        	// SessionInfo.uid field instead.
        	requestBody.put("gid", param.get("gid"));
            requestBody.put("uid", SessionInfo.getUserId());
            requestBody.put("cMsgID", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/getinfo.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
    
    /**
     * 设置管理员
     */
    public static HttpRequest appointGroupManagerRequest(Map<String,Object> param){
    	
    	// The map is untyped. These casts throw ClassCastException if gid is not a String or
    	// managers is not a List, and the list's element type is not checked.
    	String gid = (String) param.get("gid");
    	List<String> managers = (List<String>) param.get("managers");
    	
    	
    	JSONObject requestBody = new JSONObject();
        try {
        	
        	requestBody.put("gid", gid);
            requestBody.put("uid", SessionInfo.getUserId());
            requestBody.put("cMsgID", UUID.randomUUID().toString());
            JSONArray jarr = new JSONArray(managers);
            // The manager ids are sent under the key "members", not "managers".
            requestBody.put("members", jarr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/appointmgr.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
    
    /**
     * 撤销管理员
     */
    public static HttpRequest removeGroupManagerRequest(Map<String,Object> param){
    	
	    // Mirrors manager appointment, with the same casts and body; only the revoke endpoint
	    // differs.
	    String gid = (String) param.get("gid");
		List<String> managers = (List<String>) param.get("managers");
		
		JSONObject requestBody = new JSONObject();
		try {
		    
		    requestBody.put("gid", gid);
		    requestBody.put("uid", SessionInfo.getUserId());
		    requestBody.put("cMsgID", UUID.randomUUID().toString());
		    JSONArray jarr = new JSONArray(managers);
		    requestBody.put("members", jarr);
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
		String url = "https://messaging.example:444/v1/group/revokemgr.do";
		HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
		httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
		httpRequest.setHeader("X-Appid", SessionInfo.appId);
		httpRequest.setHeader("X-Token", SessionInfo.token);
		
		return httpRequest;
    }
    
    
    
    
    /**
     * Answers a pending group invitation, application or review by mapping the notice's gMsgType
     * onto the server's verify type. An invite (1) becomes type 1, with the inviter and the
     * receiver as invitee. An application (2) becomes type 3, with the applicant. A review (3)
     * becomes type 2, with inviter and invitee taken from the review message. Any other gMsgType
     * leaves type 0 and sends no party fields. Each cast throws ClassCastException if the content
     * object is not the subclass its code implies.
     */
    public static HttpRequest handleGroupRequest(boolean accept,GroupMsgContent msgContent){
    	
    	String gid = msgContent.getGid();
    	
    	String applicant = null;
    	String inviter = null;
    	String invitee = null;
    	int type = 0;
    	
    	switch(msgContent.getgMsgType()){
    	//邀请加群
    	case 1:
    		inviter = ((GroupOperInviteMsg)msgContent).getInviter();
    		invitee = msgContent.getReceiver();
    		type = 1;
    		break;
    	//申请进群
    	case 2:
    		applicant = ((GroupOperJoinMsg)msgContent).getApplicant();
    		type = 3;
    		break;
    	//邀请审核消息
    	case 3:
    	    GroupOperVerifyMsg verifyMsg = (GroupOperVerifyMsg) msgContent;
    	    inviter = verifyMsg.getInviter();
    	    invitee = verifyMsg.getInvitee();
    	    type = 2;
    		break;
    	}
    	
    	 JSONObject requestBody = new JSONObject();

         try {
        	 requestBody.put("gid", gid);
             requestBody.put("uid", SessionInfo.getUserId());
             requestBody.put("cMsgID", UUID.randomUUID().toString());
             
             //审核消息类型
             requestBody.put("type", type);
             
             //审核操作(0:同意加群。1:拒绝加群)
             requestBody.put("oper", accept?0:1);
             
             // Only the fields set by the matched case are added; an accepted application, for
             // example, sends gid, uid, cMsgID, type 3, oper 0 and applicant.
             if(inviter!=null) requestBody.put("inviter", inviter);
             if(invitee!=null) requestBody.put("invitee", invitee);
             if(applicant!=null) requestBody.put("applicant", applicant);
              
            

         } catch (JSONException e) {
             e.printStackTrace();
         }

         String url = "https://messaging.example:444/v1/group/verify.do";
         HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
         httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
         httpRequest.setHeader("X-Appid", SessionInfo.appId);
         httpRequest.setHeader("X-Token", SessionInfo.token);

         return httpRequest;
    }


    public static HttpRequest getGroupListRequest(){
    	
        // Lists the session user's groups. The body, uid included, is logged at debug level before
        // the request is built.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("uid", SessionInfo.getUserId());
            requestBody.put("cMsgID", UUID.randomUUID().toString());
            LogDebug.d("RequestBuilder", "request:"+requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/getlist.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }


    public static HttpRequest searchGroupRequest(String strSearch){
    	
        // Search sends only the free-text condition and a cMsgID; no uid is included.
        JSONObject requestBody = new JSONObject();
        try {
        	requestBody.put("condition", strSearch);
            requestBody.put("cMsgID", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://messaging.example:444/v1/group/search.do";
        HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
        httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.setHeader("X-Appid", SessionInfo.appId);
        httpRequest.setHeader("X-Token", SessionInfo.token);

        return httpRequest;
    }
    
	
	public static HttpRequest buildQueryGroupReadedSeqIDsRequest(){
		
		 // Like sync, this builder puts appid and token in the body and sets no auth headers; it
		 // also sends no cMsgID.
		 JSONObject requestBody = new JSONObject();
	        try {
	        	requestBody.put("appid", SessionInfo.appId);
	        	requestBody.put("token", SessionInfo.token);
	            requestBody.put("uid", SessionInfo.uid);
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		
		String url = "https://messaging.example:444/v1/IM/syncSeqIDs.do";
		HttpRequest httpRequest = HttpRequest.create(url, requestBody.toString());
		httpRequest.setHeader("Content-Type", "application/json;charset=utf-8");	
		return httpRequest;
	}
    
	
	
	
}
