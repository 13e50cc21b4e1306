/*
 * Tests OasisMgr as driven through UnityActivity: login, payment, tracking, exit dialog and
 * lifecycle all reach OASISPlatform and the game. Because OASISPlatform state is static, start
 * resets its language and interface implementation and notes the tracked-event count. It then
 * builds the activity and idles so setup finishes, and keeps the implementation that setup
 * registered. Results are read from UnityMessages, OASISPlatform state, tracked events since that
 * count, and log lines under the "OASISPlatform" tag.
 */
package com.velnolix.sdk.oasis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OASISPlatformConstant.Language;
import com.lannorio.sdk.OASISPlatformInterface;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.UserInfo;
import com.velnolix.body.UnityActivity;
import com.velnolix.body.UnityMessages;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OasisMgrTest {
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private OASISPlatformInterface impl;
	private int tracked;

	@Before
	public void start() {
		UnityMessages.clear();
		// Without this reset, a value left by an earlier test could satisfy the ZH_TW and non-null
		// checks below.
		OASISPlatform.setLanguage(null, null);
		OASISPlatform.setOASISPlatformInterfaceImpl(null);
		tracked = OASISPlatform.getTrackedEvents().size();
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		idle();
		impl = OASISPlatform.getOASISPlatformInterfaceImpl();
	}

	@After
	public void destroy() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tracked events since a count taken before. */
	private static List<String> since(int n) {
		List<String> all = OASISPlatform.getTrackedEvents();
		return all.subList(n, all.size());
	}

	/** The stand-in SDK's last log line. */
	private static String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OASISPlatform");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void startInitialisesAfterGrantAndAsksAgainOnRefusal() {
		assertEquals(Language.ZH_TW, OASISPlatform.getLanguage());
		// The registered implementation is a class nested in OasisMgr.
		assertEquals(OasisMgr.class, impl.getClass().getEnclosingClass());
		assertTrue(since(tracked).contains("onCreate"));

		OASISPlatform.setOASISPlatformInterfaceImpl(null);
		// Request code 1234 is ignored. A refused 1103 does not initialise at once but posts a new
		// permission check, so the implementation stays null until the looper runs.
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, null);
		shadowOf(activity).callOnActivityResult(1103, Activity.RESULT_CANCELED, null);
		assertNull(OASISPlatform.getOASISPlatformInterfaceImpl());
		idle(); // the check asked again and was granted
		assertNotNull(OASISPlatform.getOASISPlatformInterfaceImpl());
	}

	@Test
	public void loginSwitchAndCancelReachTheGame() throws Exception {
		activity.LoginOasisMgr();
		UserInfo u = OASISPlatform.getUserInfo();
		// Login answers the game with uid and token joined by "*".
		assertEquals(u.getUid() + "*" + u.getToken(), UnityMessages.await("OnLoginSuccess", 2000));

		// Reads the implementation's enclosing OasisMgr instance by reflection, in order to call
		// SwitchUser on it.
		Field outer = impl.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		((OasisMgr) outer.get(impl)).SwitchUser();
		u = OASISPlatform.getUserInfo();
		assertEquals(u.getUid() + "*" + u.getToken(), UnityMessages.await("OnSwitchSuccess", 2000));

		impl.reloadGame(null);
		assertNotNull(UnityMessages.await("OnLoginFail", 100));
	}

	@Test
	public void userInfoMenuAndCleanAreHandedToTheSdk() {
		activity.SetUserInfoOasisMgr("3", "S3", "normal", "Bob", "1001");
		UserInfo u = OASISPlatform.getUserInfo();
		// The arguments map in order onto serverID, serverName, serverType, username and roleID.
		assertEquals("3 S3 normal Bob 1001",
				u.serverID + " " + u.serverName + " " + u.serverType + " " + u.username + " " + u.roleID);

		activity.ShowMenuOasisMgr("1", "1");
		// ShowMenuOasisMgr("1", "1") is logged as "showMenu 1 true".
		assertEquals("showMenu 1 true", lastLog());

		activity.CleanGameInfoOasisMgr();
		assertNull(OASISPlatform.getUserInfo().serverID);
	}

	@Test
	public void trackEventFlagsGoByLength() {
		int n = OASISPlatform.getTrackedEvents().size();
		activity.TrackEventOasisMgr("buy", "11", "1");
		activity.TrackEventOasisMgr("sell", "1", "true");
		// ("buy", "11", "1") is tracked as "1:buy" and ("sell", "1", "true") as "2:sell".
		assertEquals(Arrays.asList("1:buy", "2:sell"), since(n));
	}

	@Test
	public void payUsesExtOnceAndReportsEachResult() throws Exception {
		activity.PayOasisMgr("p1", "0.99", "100", "ext1");
		// The ext argument shows up in the SDK's pay log; here the pay then ends in OnPayCancel.
		assertTrue(lastLog().contains(" p1 ext ext1:"));
		assertNotNull(UnityMessages.await("OnPayCancel", 2000));

		OasisMgr.serverId = "3";
		OasisMgr.roleId = "1001";
		OasisMgr.sdkCardType = "2";
		final String[] ext = new String[1];
		impl.getExtendValue("o", "p1", "u", "Bob", new OasisCallback() {
			public void success(Object o) {
				ext[0] = (String) o;
			}

			public void error(String msg) {
			}
		});
		// The extend value is built from the three static fields joined by colons; neither the
		// passed arguments nor the earlier ext1 appear in it.
		assertEquals("3:1001:2", ext[0]);

		UnityMessages.clear();
		// Six codes give five messages: -1 succeeds with a fixed text, 0, 1 and 11 fail with their
		// message, 2 cancels, and 5 sends nothing.
		for (int code : new int[] { -1, 0, 1, 2, 11, 5 }) {
			impl.paymentCallback("m", code, "e" + code);
		}
		assertEquals(Arrays.asList("OnPaySuccess 充值成功！", "OnPayFail e0", "OnPayFail e1", "OnPayCancel e2",
				"OnPayFail e11"), UnityMessages.all());
	}

	@Test
	public void backShowsExitDialogWhoseNeutralButtonKeepsTheGame() {
		// A BACK down and up, followed by idle, shows the exit dialog; its neutral button only
		// dismisses the dialog and leaves the activity running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleIsTrackedAndDestroyRemovesListeners() {
		int n = OASISPlatform.getTrackedEvents().size();
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onPause", "onStop",
				"onDestroy"), since(n));
		// Destroy unregisters the implementation, so OASISPlatform returns null.
		assertNull(OASISPlatform.getOASISPlatformInterfaceImpl());

		n = OASISPlatform.getTrackedEvents().size();
		// After destroy, tracking calls record nothing.
		activity.TrackEventOasisMgr("late", "11", "11");
		assertEquals(0, since(n).size());
	}
}
