/*
 * Connects Unity game code to the OASIS platform SDK through ZEvent listeners. The constructor
 * subscribes handlers for SDK commands (start, login, pay, user info, menu, tracking) and for
 * activity lifecycle events, and each handler forwards to a method that calls OASISPlatform with
 * the stored UnityActivity. Results flow back the other way: OasisInterfaceImpl receives connect,
 * payment and login callbacks and relays them to Unity with UnitySendMessage, targeting the object
 * named by unityActivity.UnitySkdCallBack. The start event must arrive first, because it stores
 * the activity that most later calls use and it triggers either a permission check or SDK
 * initialization. Payment extension data passes from OnPay to getExtendValue through the static
 * payExt.
 */
package com.velnolix.sdk.oasis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.velnolix.body.UnityActivity;
import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventDispatch;
import com.velnolix.body.event.ZEventMgr;
import com.lannorio.sdk.CurrencyCode;
import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OASISPlatformConstant.Language;
import com.lannorio.sdk.OASISPlatformInterface;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.FBPageInfo;
import com.lannorio.sdk.base.entity.UserInfo;
import com.unity3d.player.UnityPlayer;

public class OasisMgr {
	/**
	 * SDK callback that holds the UserInfo it was built with. On success it passes that object's
	 * server and role fields to OASISPlatform.setUserInfo; on error it only prints the message.
	 */
	class ValidateTokenCallBack implements OasisCallback {
		UserInfo userInfo;

		public ValidateTokenCallBack(UserInfo userInfo) {
			this.userInfo = userInfo;
		}

		public void error(String msg) {
			System.out.println("--------Token 验证失败!原因：" + msg);
		}

		public void success(Object o) {
			OASISPlatform.setUserInfo(this.userInfo.serverID,
					this.userInfo.serverName, this.userInfo.serverType,
					this.userInfo.username, this.userInfo.roleID);
		}
	}

	/**
	 * One-shot hand-off slot. OnPay fills it just before opening the pay page, and getExtendValue
	 * reads it and then empties it. Because it is static, every instance shares the same slot.
	 */
	private static String payExt = "";
	private UnityActivity unityActivity;
	/**
	 * Passed as the login type to OASISPlatform.login and not reassigned anywhere in this class.
	 */
	private int type = -1;

	String[] languageNames = { "英语", "德语", "希腊语", "西班牙语", "法语", "意大利语", "韩语",
			"荷兰语", "波兰语", "葡萄牙语", "俄语", "瑞典语", "土耳其语", "越南语", "泰语", "日语",
			"中文繁体", "中文简体", "阿拉伯语" };
	/**
	 * This array pairs by index with languageNames, and both have 19 entries. Reordering one without the
	 * other mismatches names and languages.
	 */
	final Language[] languages = { Language.EN, Language.DE, Language.EL,
			Language.ES, Language.FR, Language.IT, Language.KO, Language.NL,
			Language.PL, Language.PT, Language.RU, Language.SV, Language.TR,
			Language.VI, Language.TH, Language.JA, Language.ZH_TW,
			Language.ZH, Language.AR };

	/**
	 * Pairs by index with permissionNotices, and both arrays go to checkPermissions under request
	 * code 1103.
	 */
	String[] permissions = {
	Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };
	String[] permissionNotices = { "WRITE_EXTERNAL_STORAGE",
			"READ_EXTERNAL_STORAGE" };
	/**
	 * Sets the SDK language in initOasisSDK and the language of the permission prompts, so
	 * changing it affects both.
	 */
	Language currentGameLanguage = Language.ZH_TW;

	/**
	 * Filled by reloadGame and sent to Unity joined with "*".
	 */
	private String uid, session;

	class OasisInterfaceImpl implements OASISPlatformInterface {
		/**
		 * A resultCode of -1 counts as success here. Any other code is logged as a failure, and
		 * nothing is forwarded to Unity in either case.
		 */
		public void connectCallbak(String message, int resultCode, String token) {
			if (resultCode == -1) {
				System.out.println("--------connect is success");
				return;
			}
			System.out.println("--------connect is fail");
		}

		public void fbFriendsListCallback(int actionCode, int friendsCount,
				FBPageInfo paging) {
		}

		public void fbRequestCallback(int requestAction, int requestCount,
				String requestIdListStr) {

			if (requestCount != -1)
				switch (requestAction) {
				default:
					break;
				}
			else
				switch (requestAction) {
				default:
					break;
				}
		}

		@Override
		public void getExtendValue(String order, String productId,
				String userId, String userName, final OasisCallback oasisCallback) {
			// When OnPay queued nothing, a fallback is built from the static fields. For example,
			// serverId "3", roleId "77" and sdkCardType "" give "3:77:".
			if (payExt.length() < 1) {
				payExt = serverId + ":" + roleId + ":" + sdkCardType;
			}
			String ext = payExt;
			// Clearing the slot before answering means the next request cannot reuse this
			// purchase's data and falls back to the static fields unless OnPay sets the slot
			// again.
			payExt = "";
			oasisCallback.success(ext);
		}

		public void paymentCallback(String message, int resultCode,
				String errorData) {
			// Maps SDK result codes to Unity messages: -1 sends OnPaySuccess; 0, 1 and 11 send
			// OnPayFail with errorData; 2 sends OnPayCancel. Any other code sends no message to
			// Unity.
			switch (resultCode) {
			
			case -1:
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnPaySuccess", "充值成功！");
				break;

			case 0:
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnPayFail", errorData);
				break;

			case 1:
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnPayFail", errorData);
				break;
			case 2:
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnPayCancel", errorData);
				break;
			case 11:
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnPayFail", errorData);
				break;
			}
		}

		// 重启游戏回调
		public void reloadGame(UserInfo userInfo) {
			// A null userInfo means the user backed out, so Unity receives OnLoginFail.
			if (userInfo == null) {
				UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
						"OnLoginFail", "登录失败！用户取消操作");
			} else {
				// operation为1是登录，否则是切换账号
				boolean isLogin = "1"
						.equals(userInfo.getOperation());
				// Both values are kept in fields and sent as "uid*token". For example, uid "123"
				// with token "abc" gives "123*abc".
				uid = userInfo.getUid();
				session = userInfo.getToken();
				String strMessage = uid + "*" + session;
				if (isLogin) {
					UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
							"OnLoginSuccess", strMessage);
				} else {
					UnityPlayer.UnitySendMessage(unityActivity.UnitySkdCallBack,
							"OnSwitchSuccess", strMessage);
				}
			}
		}
	}

	/**
	 * Expects args[0] to be the event name and args[1] and args[2] to be Booleans. The casts throw
	 * ClassCastException on any other type.
	 */
	private ZEventDispatch TrackEvent_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent zEvent) {
			onTrackEvent(zEvent.args[0].toString(), (Boolean) zEvent.args[1],
					(Boolean) zEvent.args[2]);
		}
	};

	/**
	 * These three static fields feed the getExtendValue fallback and are assigned only from
	 * outside this class.
	 */
	public static String sdkCardType = "";
	public static String roleId = "";
	public static String serverId = "";

	public OasisMgr() {
		System.out.println("=========构造 OasisMgr");
		// Listeners are registered on construction, so the instance must exist before Unity raises
		// these events. OnDestroy removes them.
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_Start, Start_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_Longin, Login_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_Pay, Pay_ZEvent);
		ZEventCenter
				.addStateListener(ZEventMgr.OasisMgr_SetUserInfo,
						UserInfo_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_ShowMenu,
				ShowMenu_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_GetUserInfo,
				GetUserInfo_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_CleanGameInfo,
				CleanGameInfo_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.OasisMgr_TrackEvent,
				TrackEvent_ZEvent);
		// Lifecycle events are forwarded so the SDK's tracking hooks run in step with the
		// activity.
		ZEventCenter.addStateListener(ZEventMgr.Override_onStart, onStart_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onResume, onResume_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onRestart, onRestart_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onPause, onPause_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onStop, onStop_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onDestroy, onDestroy_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onActivityResult, onActivityResult_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onDestroy, onDestroy_ZEvent);
		ZEventCenter.addStateListener(ZEventMgr.Override_onBackPressed, onBackPressed_ZEvent);
	}

	/**
	 * Removes every listener the constructor added. Keep the two lists in step, or a stale
	 * listener keeps reaching this instance after teardown.
	 */
	public void OnDestroy() {
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_Start, Start_ZEvent);
		ZEventCenter
				.removeStateListener(ZEventMgr.OasisMgr_Longin, Login_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_Pay, Pay_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_SetUserInfo,
				UserInfo_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_ShowMenu,
				ShowMenu_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_GetUserInfo,
				GetUserInfo_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_CleanGameInfo,
				CleanGameInfo_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.OasisMgr_TrackEvent,
				TrackEvent_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onStart, onStart_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onResume, onResume_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onRestart, onRestart_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onPause, onPause_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onStop, onStop_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onDestroy, onDestroy_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onActivityResult, onActivityResult_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onDestroy, onDestroy_ZEvent);
		ZEventCenter.removeStateListener(ZEventMgr.Override_onBackPressed, onBackPressed_ZEvent);
	}

	/**
	 * Runs init first, then setting the language and registering the callback interface, then
	 * trackOnCreate. It is reached from onCreate below API 23, or from onActivityResult after code
	 * 1103 returns RESULT_OK.
	 */
	private void initOasisSDK() {
		System.out.println("=================initOasisSDK");
		OASISPlatform.init(unityActivity);
		OASISPlatform.setLanguage(unityActivity, currentGameLanguage);
		OASISPlatform
				.setOASISPlatformInterfaceImpl(new OasisInterfaceImpl());

		OASISPlatform.trackOnCreate(unityActivity);
	}

	private void onLogin() {
		System.out.println("=================onLogin");
		OASISPlatform.login(unityActivity, type);
	}

	private void onUserInfo(String ServerID, String ServerName,
			String ServerType, String UserName, String RoleID) {
		System.out.println("=================onUserInfo");
		OASISPlatform.setUserInfo(ServerID, ServerName, ServerType, UserName,
				RoleID);
	}

	/**
	 * The two flags are independent. If both are true, trackEvent runs twice, with channel 1 and
	 * then channel 2; if both are false, nothing is sent. A null flag throws on unboxing.
	 */
	private void onTrackEvent(String EventName, Boolean Type_Adj,
			Boolean Type_Mda) {
		if (Type_Adj) {
			OASISPlatform.trackEvent(unityActivity, 1, EventName, null, null);
		}
		if (Type_Mda) {
			OASISPlatform.trackEvent(unityActivity, 2, EventName, null, null);
		}

	}

	/**
	 * The work runs on the UI thread. payExt is set before the pay page opens so that
	 * getExtendValue can pick it up. For example, revenue "4.99" and coin "60" parse to 4.99 and
	 * 60; non-numeric text throws NumberFormatException inside the Runnable. The request code is
	 * 1001 and the currency is fixed to TWD.
	 */
	public void OnPay(String productID, String revenue, String coin, String ext) {
		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.e("onPay", productID + "|" + revenue + "|" + coin + "|" + ext);
				payExt = ext;
				OASISPlatform.toGoogleBillPayPage(unityActivity, 1001, productID,
						Double.parseDouble(revenue), Integer.parseInt(coin),
						CurrencyCode.TWD);
			}
		});
	}

	public void ShowMenu(int showMenu, boolean menuIcon) {
		OASISPlatform.showMenu(unityActivity, showMenu, menuIcon);
	}

	public void SwitchUser() {
		OASISPlatform.switchUser(unityActivity);
	}

	public void GetUserInfo() {
		OASISPlatform.getUserInfo();
	}

	public void CleanGameInfo() {
		OASISPlatform.cleanGameInfo(unityActivity);
	}

	/**
	 * On API 23 and above, runtime permissions are requested under code 1103, and initOasisSDK is
	 * then reached only through onActivityResult. Older versions initialize immediately.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			System.out
					.println("--------onCreate Build.VERSION.SDK_INT >= 23");
			OASISPlatform.checkPermissions(this.unityActivity, 1103,
					this.permissions, this.permissionNotices,
					this.currentGameLanguage);
		} else {
			System.out.println("--------onCreate Build.VERSION.SDK_INT < 23");
			initOasisSDK();
		}

	}

	protected void onResume() {
		OASISPlatform.trackOnResume(this.unityActivity);
	}

	protected void onStart() {
		OASISPlatform.trackOnStart(this.unityActivity);
	}
	protected void onRestart() {
		OASISPlatform.trackOnRestart(this.unityActivity);
	}
	protected void onPause() {
		OASISPlatform.trackOnPause(this.unityActivity);
	}

	protected void onStop() {
		OASISPlatform.trackOnStop(this.unityActivity);
	}

	/**
	 * Sends the destroy tracking event before the SDK is torn down.
	 */
	protected void onDestroy() {
		OASISPlatform.trackOnDestroy(this.unityActivity);
		OASISPlatform.destroy(this.unityActivity);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 1103 is handled, and other codes fall through silently. A result other
		// than RESULT_OK asks for the permissions again, so this loop repeats until the user
		// grants them.
		if (requestCode == 1103)// 处理权限设置页面返回结果
		{
			if (resultCode == Activity.RESULT_OK)
			{
				initOasisSDK();
			} else
			{
				OASISPlatform.checkPermissions(this.unityActivity, 1103,
						this.permissions, this.permissionNotices, this.currentGameLanguage);// 再次请求相关权限
				return;
			}
		}
	}

	/**
	 * arg1 must be the UnityActivity. Storing it here comes before onCreate because every SDK call
	 * after this point uses it. The Bundle is unused, so null is passed.
	 */
	private ZEventDispatch Start_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================oasis Start_ZEvent");
			unityActivity = (UnityActivity) zEvent.arg1;
			onCreate(null);

		}
	};

	private ZEventDispatch Login_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================Login_ZEvent");
			// Login also refreshes the stored activity, so it works even if this event carries a
			// newer activity than start did.
			unityActivity = (UnityActivity) zEvent.arg1;
			onLogin();
		}
	};
	private ZEventDispatch UserInfo_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================setUser_ZEvent");
			// Expects five args, in order: server ID, server name, server type, user name and role
			// ID. Each is converted with toString, so a null arg throws.
			onUserInfo(zEvent.args[0].toString(), zEvent.args[1].toString(),
					zEvent.args[2].toString(), zEvent.args[3].toString(),
					zEvent.args[4].toString());
		}
	};

	private ZEventDispatch Pay_ZEvent = new ZEventDispatch() {
		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================Pay_ZEvent");
			OnPay(zEvent.args[0].toString(), zEvent.args[1].toString(),
					zEvent.args[2].toString(), zEvent.args[3].toString());

		}
	};

	private ZEventDispatch ShowMenu_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================ShowMenu_ZEvent");
			// Both args are parsed as ints, and the second becomes true only when it equals 1. For
			// example, "2","1" gives showMenu 2 with the icon on, and "2","0" turns it off.
			ShowMenu(Integer.parseInt(zEvent.args[0].toString()), Integer
					.parseInt(zEvent.args[1].toString()) == 1);
		}
	};

	private ZEventDispatch GetUserInfo_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================GetUserInfo_ZEvent");
			GetUserInfo();

		}
	};
	private ZEventDispatch CleanGameInfo_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			System.out.println("=================CleanGameInfo_ZEvent");
			CleanGameInfo();
		}
	};
	private ZEventDispatch onStart_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			onStart();
		}
	};
	private ZEventDispatch onResume_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			onResume();
		}
	};
	private ZEventDispatch onRestart_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			onRestart();
		}
	};
	private ZEventDispatch onPause_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			onPause();
		}
	};
	private ZEventDispatch onStop_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			onStop();
		}
	};
	private ZEventDispatch onDestroy_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			// Unregisters the listeners first, then runs SDK destroy tracking and teardown.
			OnDestroy();
			onDestroy();
		}
	};
	private ZEventDispatch onBackPressed_ZEvent = new ZEventDispatch() {

		@Override
		public void Changed(ZEvent zEvent) {
			// The dialog must be built on the UI thread. Confirming finishes the activity and then
			// ends the process; the neutral button only dismisses the dialog.
			unityActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
					builder.setTitle("退出游戏");
					builder.setMessage("您确定要退出游戏吗？");
					builder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							unityActivity.finish();
							System.exit(0);
						}
					});
					builder.setNeutralButton("暂不退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {}
					});
					builder.show();
				}
			});
		}
	};
	private ZEventDispatch onActivityResult_ZEvent = new ZEventDispatch() {
		
		@Override
		public void Changed(ZEvent zEvent) {
			// args[0] and args[1] are int strings for the request and result codes, and args[2] is
			// cast to Intent. Non-numeric text throws NumberFormatException.
			onActivityResult(Integer.parseInt(zEvent.args[0].toString()),Integer.parseInt(zEvent.args[1].toString()), (Intent)zEvent.args[2]);
		}
	};
}
