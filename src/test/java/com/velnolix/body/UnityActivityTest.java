/*
 * Robolectric tests of UnityActivity's game-facing calls, and of how its lifecycle, key,
 * activity-result and new-intent callbacks reach ZEventCenter listeners and OASISPlatform
 * tracking. Before each test, start clears UnityMessages and builds a fresh activity, so the
 * answers to the game are read from an empty list. Answers posted to the main looper only arrive
 * once the looper is run, through idle, runOneTask or UnityMessages.await. destroy tears the
 * activity down unless the test already did.
 */
package com.velnolix.body;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lannorio.sdk.OASISPlatform;
import com.velnolix.body.event.ZEvent;
import com.velnolix.body.event.ZEventCenter;
import com.velnolix.body.event.ZEventDispatch;
import com.velnolix.body.event.ZEventMgr;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;

	@Before
	public void start() {
		UnityMessages.clear();
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void destroy() {
		// The lifecycle test destroys its activity itself, so teardown skips activities that are
		// already destroyed.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static void idle(long ms) {
		// idleFor advances the paused looper's clock by ms and runs every task due by then;
		// idle(0) runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ViewGroup player(Activity a) {
		// The first child of the content frame is the player view, and the logo is its first
		// child.
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void logoStaysUntilHideLogoHasFadedItOut() throws Exception {
		ViewGroup player = player(activity);
		ImageView logo = (ImageView) player.getChildAt(0);
		assertEquals(R.drawable.velnolix_logo, shadowOf(logo.getBackground()).getCreatedFromResId());
		long start = SystemClock.uptimeMillis();
		activity.HideLogo();
		// Runs one task at a time, for at most 1000 tasks, until a message arrives; each step
		// checks that the logo is still attached, so it must stay until the fade ends.
		for (int i = 0; i < 1000 && UnityMessages.all().isEmpty(); i++) {
			assertSame(logo, player.getChildAt(0));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// runOneTask moves the clock to each delayed task's time, so this measures simulated time:
		// the fade took at least 1500 ms.
		assertTrue(SystemClock.uptimeMillis() - start >= 1500);
		assertEquals(Arrays.asList("OnHideedLogo "), UnityMessages.all());
		assertEquals(0, player.getChildCount());
	}

	@Test
	public void withoutLogoHideLogoAnswersAtOnce() throws Exception {
		PackageManager pm = activity.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		// The metadata is updated before a second activity is built, so that activity reads
		// mihualogo=false during setup and adds no logo.
		info.metaData.putBoolean("mihualogo", false);
		shadowOf(pm).addOrUpdateActivity(info);
		ActivityController<UnityActivity> plain = Robolectric.buildActivity(UnityActivity.class).setup();
		try {
			assertEquals(0, player(plain.get()).getChildCount());
			plain.get().HideLogo();
			idle(0);
			// Timeout 0 still scans once, because await is a do-while loop.
			assertEquals("", UnityMessages.await("OnHideedLogo", 0));
		} finally {
			plain.pause().stop().destroy();
		}
	}

	@Test
	public void getConfigAnswersTheConfig() throws Exception {
		activity.GetConfig();
		// Polls for up to 1 s, since the answer may be posted later.
		assertEquals("1_1_1.0", UnityMessages.await("OnConfig", 1000));
	}

	@Test
	public void makeDialogAnswersOkOrCancel() throws Exception {
		// Type 1 gives a cancelable dialog and type 2 a non-cancelable one, as the two halves of
		// this test check.
		activity.MakeDialog("title", "text", 1, "OK", "Cancel");
		idle(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("title", shadowOf(d).getTitle().toString());
		assertEquals("text", shadowOf(d).getMessage().toString());
		assertTrue(shadowOf(d).isCancelable());
		assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Arrays.asList("OnDialogOK "), UnityMessages.all());

		activity.MakeDialog("title", "text", 2, "OK", "Cancel");
		idle(0);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		// UnityMessages is not cleared in between, so the list accumulates both answers.
		assertEquals(Arrays.asList("OnDialogOK ", "OnDialogCancel "), UnityMessages.all());
	}

	@Test
	public void installApkViewsAnExistingFileOnly() throws Exception {
		File apk = File.createTempFile("game", ".apk");
		apk.deleteOnExit();
		// A path that does not exist starts nothing; the existing file opens an ACTION_VIEW with
		// the APK MIME type.
		activity.installApk(apk.getPath() + ".missing");
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.installApk(apk.getPath());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(apk.getPath(), view.getData().getPath());
		assertEquals("application/vnd.android.package-archive", view.getType());
	}

	@Test
	public void restartSchedulesTheLaunchAndEndsTheProcess() {
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, including swapping the manager back. checkExit
		// throws, so the System.exit inside restart surfaces as an exception carrying the status
		// instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		long now = System.currentTimeMillis();
		try {
			activity.restart();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(activity.isFinishing());
		ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The alarm must fire about 500 ms after the call, within a 100 ms tolerance.
		assertEquals(now + 500, alarm.getTriggerAtMs(), 100);
		PendingIntent launch = alarm.operation;
		assertTrue(shadowOf(launch).isActivityIntent());
		assertEquals(UnityActivity.class.getName(), shadowOf(launch).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void startActivityHelpShowsThePage() {
		activity.StartActivityHelp("http://127.0.0.1/help.html");
		idle(0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The help dialog's content view holds a WebView loaded with the given URL.
		WebView page = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/help.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void lifecycleKeysResultsAndIntentsReachTheManagers() {
		final List<String> seen = new ArrayList<String>();
		// Records the type plus the first argument. For example, KEYCODE_A (29) gives
		// "Override_onKeyDown 29" and KEYCODE_BACK (4) gives "Override_onKeyDown 4".
		ZEventDispatch probe = e -> seen.add(e.type + (e.args == null ? "" : " " + e.args[0]));
		String[] types = { ZEventMgr.Override_onKeyDown, ZEventMgr.Override_onBackPressed, ZEventMgr.Override_onNewIntent };
		for (String t : types) {
			ZEventCenter.addStateListener(t, probe);
		}
		int from = OASISPlatform.getTrackedEvents().size();
		try {
			controller.pause().stop().restart().resume();
			// OasisMgr initialises its SDK when the permission request 1103 comes back granted.
			shadowOf(activity).callOnActivityResult(1103, Activity.RESULT_OK, null);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
			// A BACK down with repeat count 1 still reaches onKeyDown, but it neither opens the
			// quit dialog nor triggers onBackPressed.
			activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle(0);
			// OasisMgr asks whether to quit.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			controller.newIntent(new Intent("x"));
			// Expected order: A; the repeated BACK; the first real BACK with its onBackPressed;
			// then the new intent, compared by its toString.
			assertEquals(Arrays.asList("Override_onKeyDown 29", "Override_onKeyDown 4", "Override_onKeyDown 4",
					"Override_onBackPressed", "Override_onNewIntent " + new Intent("x")), seen);
			controller.pause().stop().destroy();
			// The managers no longer listen.
			ZEventCenter.dispatchEvent(new ZEvent(ZEventMgr.Override_onStart));
			int shown = ShadowDialog.getShownDialogs().size();
			activity.StartActivityHelp("http://127.0.0.1/help.html");
			idle(0);
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			List<String> tracked = OASISPlatform.getTrackedEvents();
			// "onCreate" follows "onResume" because the granted 1103 result initialises the SDK,
			// which tracks onCreate then.
			assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onCreate", "onPause",
					"onStop", "onDestroy"), tracked.subList(from, tracked.size()));
		} finally {
			// ZEventCenter is used through static methods, so a probe left registered would see
			// the events of later tests.
			for (String t : types) {
				ZEventCenter.removeStateListener(t, probe);
			}
		}
	}
}
