/**
 * Stand-in for the platform SDK's OASISPlatform: sign-in answers with a local user made on this
 * device, billing never pays, tracking is recorded in memory.
 */
package com.lannorio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannorio.sdk.OASISPlatformConstant.Language;
import com.lannorio.sdk.base.entity.UserInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OASISPlatform {

	private static final String TAG = "OASISPlatform";
	private static final String PREFS = "oasis_stand_in";
	private static final String KEY_UID = "uid";

	private static Language language;
	private static OASISPlatformInterface platformInterface;
	/** The signed-in user with the game info from setUserInfo; fields empty before a login. */
	private static UserInfo userInfo = new UserInfo();
	/** Tracked events: lifecycle calls as "onCreate", "onResume", ...; trackEvent as "channel:event". */
	private static final List<String> trackedEvents = new ArrayList<String>();

	public static void init(Activity activity) {
		Log.d(TAG, "init " + activity.getPackageName());
	}

	public static void setLanguage(Activity activity, Language lang) {
		language = lang;
	}

	public static Language getLanguage() {
		return language;
	}

	public static void setOASISPlatformInterfaceImpl(OASISPlatformInterface impl) {
		platformInterface = impl;
	}

	/** The interface handed in (null before init and after destroy); read by tests. */
	public static OASISPlatformInterface getOASISPlatformInterfaceImpl() {
		return platformInterface;
	}

	public static void trackOnCreate(Activity activity) {
		track("onCreate");
	}

	public static void trackOnResume(Activity activity) {
		track("onResume");
	}

	public static void trackOnStart(Activity activity) {
		track("onStart");
	}

	public static void trackOnRestart(Activity activity) {
		track("onRestart");
	}

	public static void trackOnPause(Activity activity) {
		track("onPause");
	}

	public static void trackOnStop(Activity activity) {
		track("onStop");
	}

	public static void trackOnDestroy(Activity activity) {
		track("onDestroy");
	}

	/** value and params are not kept. */
	public static void trackEvent(Activity activity, int channel, String event, String value, Map<String, String> params) {
		track(channel + ":" + event);
	}

	public static List<String> getTrackedEvents() {
		synchronized (trackedEvents) {
			return new ArrayList<String>(trackedEvents);
		}
	}

	/** Drops the interface handed in; nothing is answered after this. */
	public static void destroy(Activity activity) {
		platformInterface = null;
	}

	/** Answers reloadGame on the main looper with the local user, operation "1". type is not used. */
	public static void login(Activity activity, int type) {
		answerUser(activity, "1");
	}

	/** Answers reloadGame on the main looper with the local user, operation "2". */
	public static void switchUser(Activity activity) {
		answerUser(activity, "2");
	}

	public static void setUserInfo(String serverID, String serverName, String serverType, String username, String roleID) {
		UserInfo u = userInfo;
		u.serverID = serverID;
		u.serverName = serverName;
		u.serverType = serverType;
		u.username = username;
		u.roleID = roleID;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	/** Forgets the game info of setUserInfo; the signed-in user stays. */
	public static void cleanGameInfo(Activity activity) {
		setUserInfo(null, null, null, null, null);
	}

	/** There is no floating menu here; the request is only logged. */
	public static void showMenu(Activity activity, int showMenu, boolean menuIcon) {
		Log.d(TAG, "showMenu " + showMenu + " " + menuIcon);
	}

	/**
	 * Makes an order id, asks the interface for its extend value, then answers paymentCallback on
	 * the main looper: code 2 (cancelled, nothing paid) once the value arrives, code 0 when the
	 * game answers error. A stand-in never pays.
	 */
	public static void toGoogleBillPayPage(Activity activity, int requestCode, final String productId, double revenue,
			int coin, CurrencyCode currency) {
		final OASISPlatformInterface impl = platformInterface;
		if (impl == null) {
			return;
		}
		final String order = "order-" + UUID.randomUUID().toString().replace("-", "");
		final UserInfo user = userInfo;
		impl.getExtendValue(order, productId, user.getUid(), user.username, new OasisCallback() {
			@Override
			public void success(Object ext) {
				Log.d(TAG, "order " + order + " " + productId + " ext " + ext + ": billing is not available");
				answerPayment(impl, "billing is not available", 2, "order " + order + " not paid");
			}

			@Override
			public void error(String msg) {
				answerPayment(impl, msg, 0, msg);
			}
		});
	}

	/**
	 * Grants at once: calls the activity's onActivityResult(requestCode, RESULT_OK, null) on the
	 * main looper.
	 */
	public static void checkPermissions(final Activity activity, final int requestCode, String[] permissions,
			String[] notices, Language lang) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, Activity.RESULT_OK, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private static void answerUser(Activity activity, String operation) {
		final OASISPlatformInterface impl = platformInterface;
		UserInfo u = new UserInfo(operation, localUid(activity), UUID.randomUUID().toString().replace("-", ""));
		UserInfo old = userInfo;
		u.serverID = old.serverID;
		u.serverName = old.serverName;
		u.serverType = old.serverType;
		u.username = old.username;
		u.roleID = old.roleID;
		userInfo = u;
		if (impl == null) {
			return;
		}
		final UserInfo answer = u;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				impl.reloadGame(answer);
			}
		});
	}

	private static void answerPayment(final OASISPlatformInterface impl, final String message, final int code,
			final String errorData) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				impl.paymentCallback(message, code, errorData);
			}
		});
	}

	/** A uid made on first sign-in on this device and kept in SharedPreferences. */
	private static synchronized String localUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uid = prefs.getString(KEY_UID, null);
		if (uid == null) {
			uid = "local-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			prefs.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}

	private static void track(String event) {
		synchronized (trackedEvents) {
			trackedEvents.add(event);
		}
	}
}
