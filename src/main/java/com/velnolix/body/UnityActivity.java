/*
 * Acts as the Unity game's Android activity and bridges Unity script calls to optional native
 * modules through an event bus. At creation it may overlay a logo image, then tries to load each
 * module class by name with reflection; each class found is constructed and sent a start event
 * that carries this activity. Later calls from Unity (login, payment, role reporting, push
 * notifications, voice recording and playback) do no work here: each packs its arguments into a
 * ZEvent and hands it to ZEventCenter, and whatever has subscribed does the work. Lifecycle, key
 * and activity-result callbacks are forwarded the same way. Results return to Unity through
 * UnitySendMessage on the object named by UnitySkdCallBack.
 */
package com.velnolix.body;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventMgr;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class UnityActivity extends UnityPlayerActivity {

	/**
	 * Static so that the module start events and other code can reach this activity. It is set in
	 * onCreate before InitSDK runs, because the start events carry it, and it stays null until
	 * then.
	 */
	public static Context mContext = null;

	/**
	 * Reflected Classes
	 */

	private Class pushNotification;
	/**
	 * Each of these holds the Class that InitSDK resolved from the matching name string. Only the
	 * lookup result is kept here, never an instance of the class.
	 */
	private Class helpMgr;
	private Class imClientMgr;
	private Class hgMgr;
	private Class yijieMgr;

	private Class taiqiMgr;

	private Class xiaomiMgr;

	private Class vivoMgr;

	private Class oppoMgr;

	private Class flymeMgr;

	private Class jinLiMgr;

	private Class quickMgr;

	private Class leshiMgr;

	private Class oasisMgr;

	private Class sllActivity;
	private Class ucActivity;
	private Class yiwanActivity;
	private Class huaweiActivity;
	private Class yybActivity;
	private Class velnolixSDK;
	private Class zhiquyouActivity;

	/*
	 * ClassName Registers
	 */
	public String pushNotificationMgrClassName = "com.velnolix.sdk.push.PushNotificationMgr";
	/**
	 * Fully qualified names that InitSDK passes to Class.forName. A name that matches no class in
	 * the built app only makes its block in InitSDK fall into the catch, so a module can be left
	 * out of a build without any code change here.
	 */
	public String helpMgrClassName = "com.velnolix.body.help.HelpMgr";
	public String xunfeiMgrClassName = "com.velnolix.sdk.xunfei.IMClientMgr";
	public String hongyouMgrClassName = "com.velnolix.sdk.hongyou.HgMgr";
	public String yijieMgrClassName = "com.velnolix.sdk.yijie.YiJieMgr";
	public String taiqiMgrClassName = "com.velnolix.sdk.taiqi.TqMgr";
	public String xiaomiMgrClassName = "com.velnolix.sdk.xiaomi.XiaomiMgr";
	public String yiwanAppClassName = "com.velnolix.sdk.yiwan.YiwanActivity";
	public String huaweiAppClassName = "com.velnolix.sdk.huawei.HuaweiActivity";
	public String vivoMgrClassName = "com.velnolix.sdk.vivo.VivoMgr";
	public String oppoMgrClassName = "com.velnolix.sdk.oppo.OppoMgr";
	public String flymeMgrClassName = "com.velnolix.sdk.meizu.FlymeMgr";
	public String jinLiMgrClassName = "com.velnolix.sdk.jinli.JinLiMgr";
	public String sllMgrClassName = "com.velnolix.sdk.sll.SllActivity";
	public String ucMgrClassName = "com.velnolix.sdk.uc.UCActivity";
	public String yybClassName = "com.velnolix.sdk.yyb.YybActivity";
	public String velnolixClassName = "com.velnolix.sdk.velnolix.VelnolixSDK";
	public String quickClassName = "com.velnolix.sdk.quick.QuickMgr";
	public String leshiClassName = "com.velnolix.sdk.leshi.LeshiMgr";
	public String oasisClassName = "com.velnolix.sdk.oasis.OasisMgr";
	public String zhiquyouClassName = "com.velnolix.sdk.zhiquyou.ZhiquyouActivity";
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call in this class:
	 * OnConfig, OnDialogOK, OnDialogCancel and OnHideedLogo.
	 */
	public String UnitySkdCallBack = "sdks";

	/**
	 * Bootstraps
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because the Unity base activity creates mUnityPlayer
		// there and the logo view below is added to it.
		super.onCreate(savedInstanceState);

		System.out.println("=========UnityActivity===========OnCreate");

		mContext = UnityActivity.this;

		// Reads the activity's own manifest meta-data. Bundle.getBoolean returns false when the
		// key is absent, which turns the logo off. If the lookup throws NameNotFoundException,
		// isBgView keeps its field default of true.
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			isBgView = info.metaData.getBoolean("mihualogo");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (isBgView) {

			// The logo is a plain ImageView laid over the Unity view. It stays until HideLogo
			// fades it out and removes it.
			bgView = new ImageView(this);

			// getIdentifier returns 0 when no drawable has that name. setBackgroundResource(0)
			// then leaves the view without a background, so a missing image gives an empty overlay
			// rather than an exception.
			int splash_bg = getResources().getIdentifier("velnolix_logo", "drawable", getPackageName());

			bgView.setBackgroundResource(splash_bg);
			mUnityPlayer.addView(bgView);
		}

		// Runs after mContext is assigned, since every start event dispatched from InitSDK passes
		// mContext.
		InitSDK();

	}

	/**
	 * Loads the modules one at a time, each in its own try block, so a missing class or a failing
	 * constructor in one module does not stop the rest. The order of the blocks is the order in
	 * which the start events go out.
	 */
	private void InitSDK() {
		/*
		 * Required Init
		 */
		try {
			// Class.forName throws ClassNotFoundException rather than returning null when the
			// class is not packaged. Control then goes straight to the catch, and neither
			// newInstance nor the start call runs.
			pushNotification = Class.forName(pushNotificationMgrClassName);
			if (pushNotification != null) {
				// The new instance is discarded, so only the constructor's side effects last. The
				// start event is sent only after that constructor has run.
				pushNotification.newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			helpMgr = Class.forName(helpMgrClassName);
			if (helpMgr != null) {
				helpMgr.newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			hgMgr = Class.forName(hongyouMgrClassName);
			if (hgMgr != null) {
				System.out.println("============hgMgr");
				hgMgr.newInstance();
				// The start event is sent only when the class loaded and its constructor returned
				// normally. If newInstance throws, the catch skips this call.
				StartHgMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			yijieMgr = Class.forName(yijieMgrClassName);
			if (yijieMgr != null) {
				System.out.println("============yijieMgr");
				yijieMgr.newInstance();
				StartYiJieMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			imClientMgr = Class.forName(xunfeiMgrClassName);
			if (imClientMgr != null) {
				System.out.println("============IMClientMgr");
				imClientMgr.newInstance();
				StartIMClientMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			taiqiMgr = Class.forName(taiqiMgrClassName);
			if (taiqiMgr != null) {
				System.out.println("============taiqiMgr");
				taiqiMgr.newInstance();
				StartTqMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			vivoMgr = Class.forName(vivoMgrClassName);
			if (vivoMgr != null) {
				System.out.println("============vivoMgr");
				vivoMgr.newInstance();
				StartVivoMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			flymeMgr = Class.forName(flymeMgrClassName);
			if (flymeMgr != null) {
				System.out.println("============flymeMgr");
				flymeMgr.newInstance();
				StartFlymeMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			jinLiMgr = Class.forName(jinLiMgrClassName);
			if (jinLiMgr != null) {
				System.out.println("============jinLiMgr");
				jinLiMgr.newInstance();
				StartJinLiMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			oppoMgr = Class.forName(oppoMgrClassName);
			if (oppoMgr != null) {
				System.out.println("============oppoMgr");
				oppoMgr.newInstance();
				StartOppoMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			xiaomiMgr = Class.forName(xiaomiMgrClassName);
			if (xiaomiMgr != null) {
				System.out.println("============xiaomiMgr");
				xiaomiMgr.newInstance();
				StartXiaomiMgr();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These later blocks skip the null check, but the behaviour is the same: a failed lookup
		// throws before newInstance and the start call.
		try { // ============yiwan
			yiwanActivity = Class.forName(yiwanAppClassName);
			System.out.println("============yiwan");
			yiwanActivity.newInstance();
			StartYiwanMgr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try { // ============huawei
			huaweiActivity = Class.forName(huaweiAppClassName);
			System.out.println("============huawei");
			huaweiActivity.newInstance();
			StartHuaweiMgr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			yybActivity = Class.forName(yybClassName);
			yybActivity.newInstance();
			StartYyb();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			sllActivity = Class.forName(sllMgrClassName);
			sllActivity.newInstance();
			Start360Mgr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ucActivity = Class.forName(ucMgrClassName);
			ucActivity.newInstance();
			StartUCMgr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// VelnolixSDK is only constructed; no start event is dispatched for it here.
			velnolixSDK = Class.forName(velnolixClassName);
			velnolixSDK.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			quickMgr = Class.forName(quickClassName);
			quickMgr.newInstance();
			StartQuickMgr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			oasisMgr = Class.forName(oasisClassName);
			oasisMgr.newInstance();
			StartOasisMgr();
			System.out.println("============UnityActivity initsdk oasis");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This module's start method is named InitZhiquyou, not Start-prefixed, but it plays the
		// same role as the other start calls.
		try {
			zhiquyouActivity = Class.forName(zhiquyouClassName);
			zhiquyouActivity.newInstance();
			InitZhiquyou();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unity Methods
	 */

	public void StartYiJieMgr() {
		// Start events carry two payloads, the static mContext and the activity instance itself. A
		// handler can then register for activity-level callbacks or show UI on it.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.YiJieMgr_Start, mContext, UnityActivity.this));
	}

	// JinLiMgr
	public void StartJinLiMgr() {
		System.out.println("===============StartJinLiMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.JinLiMgr_InitSdk, mContext, UnityActivity.this));
	}

	public void LoginJinLiMgr() {
		System.out.println("===============LoginJinLiMgr");
		// Login requests carry no payload, only the event id. Any user data must come from state
		// the handler set up when it received its start event.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.JinLiMgr_LoginSdk));
	}

	public void PlayJinLiMgr(String price, String roleId, String roleName, String roleLevel, String serverId,
							 String serverName, String productId, String productName, int buyNum, String exts, String productDes,
							 String notifyUrl, String orderUrl) {
		// The handler reads the payload by position, so the array order must match what it
		// expects: price first, orderUrl last, 13 entries in all. The int buyNum is autoboxed to
		// Integer at index 8.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.JinLiMgr_PaySdk, new Object[] { price, roleId, roleName,
				roleLevel, serverId, serverName, productId, productName, buyNum, exts, productDes, notifyUrl, orderUrl }));
	}

	// Flyme
	public void StartFlymeMgr() {
		System.out.println("===============StartFlymeMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.FlymeMgr_InitSdk, mContext, UnityActivity.this));
	}

	public void LoginFlymeMgr() {
		System.out.println("===============LoginFlymeMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.FlymeMgr_LoginSdk));
	}

	public void LogoutFlymeMgr() {
		System.out.println("===============LogoutFlymeMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.FlymeMgr_LogoutSdk));
	}

	public void PlayFlymeMgr(String price, String roleId, String roleName, String roleLevel, String serverId,
							 String serverName, String productId, String productName, int buyNum, String exts, String productDes,
							 String notifyUrl,String orderUrl) {
		// Same 13-entry positional layout as the pay call above. Reordering the parameters here
		// without changing the receiver would shift every field after the change.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.FlymeMgr_PaySdk, new Object[] { price, roleId, roleName,
				roleLevel, serverId, serverName, productId, productName, buyNum, exts, productDes, notifyUrl,orderUrl }));
	}

	public void EnterGameFlymeMgr(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
		// Enter-game reports carry five strings in a fixed order: role id, role name, role level,
		// server id, server name.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.FlymeMgr_RoleEnterGameSdk,
				new Object[] { roleId, roleName, roleLevel, serverId, serverName }));
	}

	// Vivo
	public void StartVivoMgr() {
		System.out.println("===============StartVivoMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.VivoMgr_InitSdk, mContext, UnityActivity.this));
	}

	public void LoginVivoMgr() {
		System.out.println("===============LoginVivoMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.VivoMgr_LoginSdk));
	}

	public void PlayVivoMgr(String price, String roleId, String roleName, String roleLevel, String serverId,
			String serverName, String productId, String productName, int buyNum, String exts, String productDes,
			String notifyUrl) {
		// This pay payload has 12 entries, with no orderUrl after notifyUrl. A handler written for
		// the 13-entry form would find only indexes 0 to 11.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.VivoMgr_PaySdk, new Object[] { price, roleId, roleName,
				roleLevel, serverId, serverName, productId, productName, buyNum, exts, productDes, notifyUrl }));
	}

	public void EnterGameVivoMgr(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.VivoMgr_RoleEnterGameSdk,
				new Object[] { roleId, roleName, roleLevel, serverId, serverName }));
	}

	// OPPO
	public void StartOppoMgr() {
		System.out.println("===============StartOppoMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OppoMgr_InitSdk, mContext, UnityActivity.this));
	}

	public void LoginOppoMgr() {
		System.out.println("===============LoginVivoMgr");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OppoMgr_LoginSdk));
	}

	public void PlayOppoMgr(String price, String roleId, String roleName, String roleLevel, String serverId,
			String serverName, String productId, String productName, int buyNum, String exts, String productDes,
			String notifyUrl) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OppoMgr_PaySdk, new Object[] { price, roleId, roleName,
				roleLevel, serverId, serverName, productId, productName, buyNum, exts, productDes, notifyUrl }));
	}

	public void EnterGameOppoMgr(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OppoMgr_RoleEnterGameSdk,
				new Object[] { roleId, roleName, roleLevel, serverId, serverName }));
	}

	public void StartHgMgr() {
		// Start event for the HgMgr module, sent from InitSDK right after its class is
		// constructed.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_Start, mContext, UnityActivity.this));
	}

	public void LoginHgMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_Login));
	}

	public void PlayHgMgr(int price, String roleId, String roleName, String roleLevel, String serverId,
			String serverName, String productId, String productName, int buyNum, String exts) {
		// Unlike the other pay calls, price is an int here and is boxed to Integer at index 0. A
		// receiver that casts that slot to String would fail.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_Play, new Object[] { price, roleId, roleName, roleLevel,
				serverId, serverName, productId, productName, buyNum, exts }));
	}

	public void EnterGameHgMgr(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_EnterGame,
				new Object[] { roleId, roleName, roleLevel, serverId, serverName }));
	}

	/**
	 * Carries no payload. Any channel id result has to come back to Unity through the module's own
	 * callback.
	 */
	public void GetChannelIdHgMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_GetChannelId));
	}

	public void LogoutHgMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_Logout));
	}

	public void ExitHgMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.HgMgr_Exit));
	}

	public void StartIMClientMgr() {
		// Starts the voice and messaging module. InitSDK sends this only after the class named by
		// xunfeiMgrClassName has loaded and been constructed.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_Start, mContext, UnityActivity.this));
	}

	public void LoginIMClientMgr(String uid, String name, String props, String icon, String token) {
		// Five login fields passed in order: uid, name, props, icon, token.
		ZEventCenter.dispatchEvent(
				new ZEvent(ZEventMgr.IMClientMgr_Login, new Object[] { uid, name, props, icon, token }));
	}

	public void StartRecordingIMClientMgr(String dir, String mCurrentFileName) {
		// The directory and file name are passed as two separate ZEvent arguments, not wrapped in
		// an Object array as most other calls are. The handler must read them in that form.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_startRecording, dir, mCurrentFileName));
	}

	public void StopRecordingIMClientMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_stopRecording));
	}

	public void CheckHasPermissionIMClientMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_CheckHasPermission));
	}

	public void InitPlayerIMClientMgr(String filePath) {
		// The file path to play back is passed straight into the event. The play, stop and pause
		// events that follow carry nothing, so they act on whatever player this call set up.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_initPlayer, filePath));
	}

	public void StartPlayIMClientMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_startPlay));
	}

	public void StopPlayIMClientMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_stopPlay));
	}

	public void PausePlayIMClientMgr() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_pausePlay));
	}

	public void SendUpAudioMsg(String name, String path, String isGroup, String state, String extend) {
		// Upload and download messages share the same five-string layout: name, path, isGroup,
		// state, extend. isGroup is passed as a string, not a boolean.
		ZEventCenter.dispatchEvent(
				new ZEvent(ZEventMgr.IMClientMgr_sendAudioMsg, new Object[] { name, path, isGroup, state, extend }));
	}

	public void DownloadMsg(String name, String path, String isGroup, String state, String extend) {
		ZEventCenter.dispatchEvent(
				new ZEvent(ZEventMgr.IMClientMgr_DownloadMsg, new Object[] { name, path, isGroup, state, extend }));
	}

	public void AddUserByGroup(String groupName, int type) {
		// type is boxed to Integer at index 1, after the group name.
		ZEventCenter.dispatchEvent(
				new ZEvent(ZEventMgr.IMClientMgr_AddUserByGroup, new Object[] { groupName, type }));
	}

	public void RemoveUserByGroup(String groupID) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_RemoveUserByGroup, new Object[] { groupID }));
	}
	public void CreateGroupInfo(int type, String groupName, String mGroupType, String msgContent) {
		// Here the int type comes first, at index 0, followed by three strings. This is the
		// reverse of AddUserByGroup, where the int is last.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_CreateGroup, new Object[] { type,groupName, mGroupType, msgContent }));
	}
	public void CheckGroups(String groupInfos) {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.IMClientMgr_CheckGroup, new Object[] {groupInfos }));
	}
	/**
	 * Help
	 */
	public void StartActivityHelp(String url) {
		// Passes the context and the page url. Opening the web view is left to whoever handles the
		// event.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Activity_Help_WebView, mContext, url));
	}

	public void GetConfig() {
		System.out.println("=====GetConfig  UnityActivity");
		// Replies at once, on the calling thread, with a fixed configuration string. No event is
		// dispatched, and Unity gets it in its OnConfig method.
		UnityPlayer.UnitySendMessage(UnitySkdCallBack, "OnConfig", "1_1_1.0");
	}

	/**
	 * PushNotification
	 */

	// Required
	public void RequiredInit() {
		// Sends only the context. This is separate from the push module's construction in InitSDK,
		// so Unity must call it for the init event to go out.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.PushNotification_Init, mContext));
	}

	public void OpenPushNotification(String key, int id, float delayMs, String title, String message, String ticker,
			int isClose, int isLoopTimer, String integralTimes) {
		System.out.println("=======OpenPushNotification");
		// Nine entries. id is boxed to Integer at index 1, delayMs to Float at index 2, and
		// isClose and isLoopTimer to Integer at indexes 6 and 7.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.PushNotification_OpenPush, new Object[] { key, id, delayMs, title, message, ticker,
						isClose, isLoopTimer, integralTimes }));
	}

	public void ClosePushNotification(String key, int isClose, int isLoopTimer) {
		// key identifies which notification to close. The two int flags are boxed to Integer at
		// indexes 1 and 2.
		ZEventCenter.dispatchEvent(
				new ZEvent(ZEventMgr.PushNotification_ClosePush, new Object[] { key, isClose, isLoopTimer }));
	}

	public void StopPush() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.PushNotification_StopPush));
	}

	public void ResumePush() {
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.PushNotification_ResumePush));
	}

	public void SetAliasAndTags(String uid, String channels) {
		// uid and channels are passed as two separate event arguments, not in an array.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.PushNotification_SetAliasAndTags, uid, channels));
	}
	/**
	 * taiqi
	 */
	public void StartTqMgr(){
		// Start event for the TqMgr module, sent from InitSDK once its class is constructed.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.TqMgr_Start, mContext, UnityActivity.this));
	}
	public void LoginTqMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.TqMgr_longin));
	}
	public void PayTqMgr(String shopId ,String price,String userId
    ,String appName,String cpName,String appId
    ,String cpId,String goodsName,String markMsg
    ,String amount,String noticeUrl){
		// Eleven strings, kept in the same order as the parameters, from shopId to noticeUrl.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.TqMgr_pay,new Object[] { shopId ,price,userId
				 ,appName,cpName,appId
				 ,cpId,goodsName,markMsg
				 ,amount,noticeUrl }));
	}
	
	/**
	 * Reports role data to the TqMgr handler. The tag string is passed first, and the handler
	 * reads it from index 0.
	 */
	public void SumitChannelData(String tag ,String roleId,String roleName
    ,String roleLevel,String zoneId,String zoneName
    ,String balance,String partyName,String vip
    ,String createTime){
		// Ten entries, from tag to createTime, all strings.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.TqMgr_sumitChannelData,new Object[] { tag ,roleId,roleName
				 ,roleLevel,zoneId,zoneName
				 ,balance,partyName,vip
				 ,createTime }));
	}
	
	//Start XiaomiMgr
	public void StartXiaomiMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.XiaomiMgr_Start, mContext, UnityActivity.this));
	}
	public void LoginXiaomiMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.XiaomiMgr_Longin));
	}
	public void PayXiaomiMgr(String uuid,String cpUserInfo,String mibi
			,String balance ,String vip ,String roleLv
			,String zoneName ,String roleName ,String roleId
			,String serName){
		// Ten strings in parameter order, from uuid to serName.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.XiaomiMgr_Pay, new Object[] { uuid,cpUserInfo,mibi
				 ,balance,vip,roleLv
				 ,zoneName,roleName,roleId
				 ,serName }));
	}
	
	//QUICK
	public void StartQuickMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Start, mContext, UnityActivity.this));
	}
	
	public void LoginQuickMgr(){
		System.out.println("顺玩SDK登陆---LoginQuickMgr");
		// This login, unlike most others, passes the context and the activity again, so its
		// handler does not have to keep them from the start event.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Longin, mContext, UnityActivity.this));
	}
	public void SetGameRoleInfoQuickMgr(String ServerID
	     ,String ServerName,String GameRoleName,String GameRoleID
	     ,String GameBalance,String VipLevel,String GameUserLevel
	     ,String PartyName,String RoleCreateTime,String PartyId
	     ,String GameRoleGender,String GameRolePower,String PartyRoleId
	     ,String PartyRoleName,String ProfessionId,String Profession
	     ,String FriendList	,String isCreateNpc){
		     // Eighteen strings in parameter order, from ServerID to isCreateNpc. The handler
		     // reads them by index, so adding a field means changing both sides.
		     ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_SetGameRoleInfo, new Object[] { 
		    		 ServerID,ServerName,GameRoleName,GameRoleID
		    		,GameBalance,VipLevel,GameUserLevel
		    		,PartyName,RoleCreateTime,PartyId
		    		,GameRoleGender,GameRolePower,PartyRoleId
		    		,PartyRoleName,ProfessionId,Profession
		    		,FriendList,isCreateNpc}));
	}
	
	public void PayQuickMgr(String ServerID, String ServerName,String GameRoleName,  String GameRoleID,  
			String GameUserLevel,  String VipLevel, String GameBalance, String PartyName,
			String CpOrderID, String GoodsName, String Count, String Amount, String GoodsID, String ExtrasParams){
		
		// Fourteen strings in parameter order. The trace line below is printed only after the
		// event has been dispatched.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Pay, new Object[] {ServerID, ServerName,GameRoleName,  GameRoleID,  
				GameUserLevel,  VipLevel, GameBalance, PartyName,
				CpOrderID, GoodsName, Count, Amount, GoodsID, ExtrasParams }));
		System.out.println("PayQuickMgr_QuickMgr_ExtrasParams"+ ExtrasParams);
	}
	
	public void LogoutQuickMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Logout));
	}
	
	public void ExitQuickMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Exit));
	}
	
	
	public void StartLeshiMgr(){
		// Start event for the module named by leshiClassName. InitSDK does not call this method.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.LeshiMgr_Start, mContext, UnityActivity.this));
	}
	
	public void LoginLeshiMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.LeshiMgr_Longin, mContext, UnityActivity.this));
	}
	
	public void ChangeLeshiMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.LeshiMgr_Change));
	}
	
	public void PayLeshiMgr(String ServerID, String ServerName,String GameRoleName,  String GameRoleID,  
			String GameUserLevel,  String VipLevel, String GameBalance, String PartyName,
			String CpOrderID, String GoodsName, String Count, String Amount, String GoodsID, String ExtrasParams){
		
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.QuickMgr_Pay, new Object[] {ServerID, ServerName,GameRoleName,  GameRoleID,  
				GameUserLevel,  VipLevel, GameBalance, PartyName,
				CpOrderID, GoodsName, Count, Amount, GoodsID, ExtrasParams }));
		System.out.println("PayQuickMgr_QuickMgr_ExtrasParams"+ ExtrasParams);
	}
	
	/**
	 * Start event for the module named by oasisClassName, sent from InitSDK after that class has
	 * loaded.
	 */
	public void StartOasisMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_Start, mContext, UnityActivity.this));
	}
	
	public void LoginOasisMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_Longin, mContext, UnityActivity.this));
	}
	public void  SetUserInfoOasisMgr(String serverID, String serverName, String serverType,
			String userName, String roleID){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_SetUserInfo, new Object[] {
				serverID,serverName,serverType,userName,roleID}));
	}
	
	public void TrackEventOasisMgr(String eventName, String isAdj, String isMda){
		// The two flag strings become booleans by length, not by content. A string of two or more
		// characters such as "on" gives true, while "" or "1" gives false. A null argument throws
		// NullPointerException here, before anything is dispatched.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_TrackEvent, new Object[] {
				eventName, isAdj.length() > 1, isMda.length() > 1 }));
	}
	
	public void PayOasisMgr(String ServerID, String ServerName,String GameRoleName, String ext){
		System.out.println("=================PayOasisMgr" + GameRoleName);
		// Four entries. ext is passed through last, untouched.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_Pay, new Object[] {ServerID, ServerName,GameRoleName, ext}));
	}
	
	public void ShowMenuOasisMgr(String showLocation, String type)
	{
		// Both values are passed as strings. The handler decides how to read the location and the
		// type.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_ShowMenu, new Object[] {showLocation, type}));
	}
	
	public void CleanGameInfoOasisMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.OasisMgr_CleanGameInfo));
	}
	
	//start YiwanMgr
	public void StartYiwanMgr(){
		// Start event for the module named by yiwanAppClassName. InitSDK calls it without a null
		// check on the class.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.YiwanMgr_Start, mContext, UnityActivity.this));
	}
	
	public void LoginYiwanMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.YiwanMgr_Login));
	}
	
	public void PayYiwanMgr(String amount,String extendInfo, String productDes
			,String productName,  String serverName
			,String roleName,  String exno){
		// Seven strings in parameter order, from amount to exno.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.YiwanMgr_Pay, new Object[] { amount,extendInfo, productDes
				 ,productName,  serverName
				 ,roleName,  exno }));
	}
	public void PostData(String triger,String uid,String serverName
			,String roleName,String roleLv,String birthTime){
		// Six strings in parameter order. triger is first, as the event kind for the handler.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.YiwanMgr_Post, new Object[] { triger,uid, serverName
				 ,roleName,roleLv,birthTime }));
	}
	
	public void AlipayVelnolix(String payInfo){
		// The payment info string is the single event argument, not an array.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.velnolix_alipay, payInfo));
	}
	/**
	 * yyb
	 */
	public void StartYyb(){
		// Start event for the module named by yybClassName.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.yyb_init, mContext, UnityActivity.this));
	}
	public void LoginYyb(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.yyb_login));
	}
	
	public void PayYyb(String zoneId, String roleId, String serverId,
            String cardType, String rmb, String value,  String orderId,String cburl, String appKey
            ,String eargs){
		// Ten strings in parameter order, from zoneId to eargs.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.yyb_pay, new Object[] { zoneId, roleId, serverId,
				cardType, rmb, value,  orderId,cburl, appKey
	            ,eargs }));
	}
	//start huawei 
	public void StartHuaweiMgr(){
		// Start event for the module named by huaweiAppClassName.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.huawei_init, mContext, UnityActivity.this));
	}
	public void LoginHuaweiMgr(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.huawei_login));
	}
	public void PayHuaweiMgr(String price,String productName, String productDesc
			,String requestId,  String extendInfo
			,String payUrl){
		// Six strings in parameter order, from price to payUrl.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.huawei_pay, new Object[] { price,productName, productDesc
				 ,requestId,  extendInfo
				 ,payUrl }));
	}
	public void UpGameInfoHuawei(String roleLv, String roleName, String serverName, String unionName){
		// Four strings in order: level, role name, server name, union name.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.huawei_upGameInfo, new Object[] { roleLv, roleName, serverName
				 ,unionName}));
	}
	public void CheckUpdateHuawei(){
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.huawei_checkUpdate));
	}
	
	//start 360
	public void Start360Mgr(){
		// Start event for the module named by sllMgrClassName. InitSDK calls it after that class
		// is constructed.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.sll_init, mContext, UnityActivity.this));
	}
	public void Login360Mgr(){
		System.out.println("360-->发起登录");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.sll_login));
	}
	public void Pay360Mgr(String amount,String productName, String productId,String payUri, 
			   String gameName, String roleName, String roleId,  
			   String extend, String order, String serverId, 
			   String serverName, String ratio, String camemoneyName, 
			   String roleLv, String balance, String vipLv,String unionName, String userId){
		System.out.println("360-->发起支付");
		// Eighteen strings in parameter order, from amount to userId.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.sll_pay, new Object[] {amount,productName, productId,payUri, 
				   gameName, roleName, roleId,  
				   extend, order, serverId, 
				   serverName, ratio, camemoneyName, 
				   roleLv, balance, vipLv,unionName, userId }));
	}
	public void UpGameInfo360(String type , String friendJson , String blanceId,
             String blance , String zoneId,  String zoneName, 
             String roleId ,String roleName,  String gender,
             String roleLv , String power , String vip, 
             String uionId , String uionName , String uionJob){
		System.out.println("360-->发起上报数据");
		// Fifteen strings in parameter order, from type to uionJob.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.sll_upGameInfo, new Object[] {type, friendJson, blanceId,
				blance, zoneId,  zoneName, 
				roleId, roleName,  gender,
				roleLv, power, vip, 
				uionId, uionName, uionJob }));
	}
	//start UC
	public void StartUCMgr(){
		System.out.println("UC-->发起初始化");
		// Start event for the module named by ucMgrClassName.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.uc_start, mContext, UnityActivity.this));
	}
	public void LoginUCMgr(){
		System.out.println("UC-->发起登录");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.uc_login));
	}
	public void UpGameInfoUC(String roleId, String roleName,  String roleLevel,
							 String roleCTime, String zoneId,  String zoneName){
		System.out.println("UC-->发起数据上报");
		// Six strings in parameter order, from roleId to zoneName.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.uc_upGameInfo, new Object[] { roleId, roleName,  roleLevel,
				roleCTime, zoneId,  zoneName }));
	}
	// UC支付
	public void PayUCMgr(String callbackInfo, String amount, String notifyUrl,
						 String cpOrderID, String accountId, String signType, String sign){
		System.out.println("UC-->发起支付");
		// Seven strings in parameter order. The signature fields signType and sign come last.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.uc_pay, new Object[] { callbackInfo,
				amount, notifyUrl,cpOrderID, accountId, signType, sign }));
	}
	//Start zhiquyou
	public void InitZhiquyou(){
		System.out.println("志趣游-->发起初始化");
		// Start event for the module named by zhiquyouClassName. It is sent from the last block in
		// InitSDK.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.zqy_init, mContext, UnityActivity.this));
	}
	public void LoginZhiquyou(){
		System.out.println("志趣游-->发起登录");
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.zqy_login));
	}
	public void UpGameInfoZhiquyou(String name, String Level,  String serverID,
			String serverName, String curGold,  String unionName, String vipLeve){
		System.out.println("志趣游-->发起数据上报");
		System.out.println("志趣游-->发起数据上报name:" + name);
		System.out.println("志趣游-->发起数据上报Level:" + Level);
		System.out.println("志趣游-->发起数据上报serverID:" + serverID);
		System.out.println("志趣游-->发起数据上报serverName:" + serverName);
		System.out.println("志趣游-->发起数据上报curGold:" + curGold);
		System.out.println("志趣游-->发起数据上报unionName:" + unionName);
		System.out.println("志趣游-->发起数据上报vipLeve:" + vipLeve);
		// Seven strings in parameter order, from name to vipLeve. They are logged one per line
		// above before the dispatch.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.zqy_userInfo, new Object[] { name, Level, serverID,
				serverName, curGold, unionName, vipLeve }));
	}
	public void PayZhiquyou(String balance, String vipLevel,  String productId,
							 String productName, String amount, String extra){
		System.out.println("志趣游-->发起支付");
		System.out.println("志趣游-->发起支付-balance:" + balance);
		System.out.println("志趣游-->发起支付-vipLevel:" + vipLevel);
		System.out.println("志趣游-->发起支付-productId:" + productId);
		System.out.println("志趣游-->发起支付-productName:" + productName);
		System.out.println("志趣游-->发起支付-amount:" + amount);
		System.out.println("志趣游-->发起支付-extra:" + extra);

		// Six strings in parameter order, from balance to extra.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.zqy_pay, new Object[] { balance, vipLevel, productId,
				productName, amount, extra }));
	}
	public void ExitZhiquyou(String Level){
		System.out.println("志趣游-->发起退出");
		System.out.println("志趣游-->发起退出Level:" + Level);
		// The level is wrapped in a one-entry array, not passed bare.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.zqy_exit, new Object[] {  Level }));
	}



	/**
	 * Shows a native two-button dialog and reports the user's choice back to Unity. The method
	 * returns before the dialog appears, so the answer arrives later through OnDialogOK or
	 * OnDialogCancel.
	 */
	public void MakeDialog(final String title, final String content, final int cancelable, final String okText, final String cancelText){

		// AlertDialog must be built and shown on the Android UI thread. Calls from Unity script
		// arrive on the Unity thread, so the work is posted with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UnityActivity.this);
				builder.setTitle(title).setMessage(content)
						.setCancelable(cancelable == 1)
						.setPositiveButton(okText,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// Empty payload. Unity learns which button was pressed
										// only from the method name it receives.
										UnityPlayer.UnitySendMessage(UnitySkdCallBack, "OnDialogOK", "");
									}
								});
				builder.setNegativeButton(cancelText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								UnityPlayer.UnitySendMessage(UnitySkdCallBack, "OnDialogCancel", "");
							}
						});
				builder.show();
			}
		});
	}

	/**
	 * Does nothing if the file is missing. Otherwise it asks the system to open the file as an APK
	 * package, which starts the install screen.
	 */
	public void installApk(String fileName) {

		File apkfile = new File(fileName);
		if (apkfile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");
			startActivity(i);
		}
	}

	/**
	 * Restarts the app by scheduling its launch intent and then killing the current process.
	 */
	public void restart(){

		String pkgName = getBaseContext().getPackageName();
		System.out.println("restart:" + pkgName);

		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(pkgName);
		// CLEAR_TASK with NEW_TASK makes the relaunched activity start in a fresh task, without
		// the old back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so repeated
		// calls leave only the newest one scheduled.
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time. If currentTimeMillis returns T, the launch fires at T + 500
		// ms, after this process has gone.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
		finish();
		// Ends the process right away. The alarm registered above lives in the system AlarmManager
		// and survives the exit.
		System.exit(1);
	}


	

	/**
	 * Created in onCreate only when isBgView is true. HideLogo sets it back to null after the
	 * fade.
	 */
	private ImageView bgView = null;
	/**
	 * The field initializer runs before onCreate. If the meta-data lookup fails with
	 * NameNotFoundException, the logo stays enabled.
	 */
	private Boolean isBgView = true;
	/**
	 * Fades the logo out. Unity gets OnHideedLogo in both cases: after the fade ends, or at once
	 * when no logo was shown.
	 */
	public void HideLogo(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (isBgView) {

					// Alpha goes from 1 (opaque) to 0 (transparent) over the 1500 ms set below.
					AlphaAnimation alphaAni = new AlphaAnimation(1, 0);

					alphaAni.setDuration(1500);
					// Fill-after holds the view fully transparent once the animation ends, so it
					// does not flash back before it is removed.
					alphaAni.setFillAfter(true);
					alphaAni.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Clears the image, detaches the view from the Unity player and drops
							// the reference. The callback is sent only after this cleanup.
							bgView.setBackgroundResource(0);
							mUnityPlayer.removeView(bgView);
							bgView.clearAnimation();
							bgView = null;
							
							System.out.println("隐藏logo end");
							UnityPlayer.UnitySendMessage(UnitySkdCallBack, "OnHideedLogo", "");
							
						}
					});

					bgView.startAnimation(alphaAni);
				}else {
					System.out.println("隐藏logo end");
					UnityPlayer.UnitySendMessage(UnitySkdCallBack, "OnHideedLogo", "");
				}
			}
		});
	}

	/**
	 * Override
	 */

	@Override
	protected void onStart() {
		// Each lifecycle override calls super first and then broadcasts a matching event, so
		// module handlers run after the Unity base activity has handled the callback.
		super.onStart();
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onStart));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onRestart));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onResume));
	}

	@Override
	protected void onPause() {
		super.onPause();
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onPause));
	}

	@Override
	protected void onStop() {
		super.onStop();
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onStop));
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default behaviour of finishing the activity does not run.
		// Back handling is left entirely to the event's listeners.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onBackPressed));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only defers to the Unity base class. No event is broadcast for configuration changes.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Here super runs before the broadcast as well, so handlers react after the Unity base
		// activity has handled onDestroy.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onDestroy));

		// Drops five of the reflected Class references. The other Class fields stay set.
		pushNotification = null;
		helpMgr = null;
		imClientMgr = null;
		hgMgr = null;
		yijieMgr = null;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode and resultCode are boxed to Integer at indexes 0 and 1, and the Intent,
		// which may be null, is at index 2.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onActivityResult,
				new Object[] { requestCode, resultCode, data }));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Forwards the new intent to handlers. The activity's stored intent is not replaced here.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onNewIntent, new Object[] { intent }));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true, meaning the key is consumed. Only the else branch takes the base
		// class's answer.
		boolean result = true;

		// Every key press is broadcast first, including back, before the back-specific event
		// below.
		ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onKeyDown, new Object[] { keyCode, event }));

		// Only the first back event, with repeat count 0, is turned into a back-pressed broadcast
		// and consumed. Held-down repeats go to the base class. onBackPressed is not called, so
		// its event is sent directly instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onBackPressed));
		} else {
			// Keys other than back go to the Unity base activity, so the player still receives
			// their input.
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
