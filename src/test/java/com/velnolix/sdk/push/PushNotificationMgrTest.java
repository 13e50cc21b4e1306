/*
 * Robolectric tests of the push-notification calls on UnityActivity, judged by what JPushInterface
 * leaves behind: alarms in the shadow AlarmManager, values in SharedPreferences, and text printed
 * to System.out. Each test gets a fresh activity from start(). start() redirects System.out into a
 * buffer before setup, so anything printed during setup and RequiredInit is captured. destroy()
 * restores the real stream and tears the activity down, skipping the teardown when a test has
 * already done it and cleared controller.
 */
package com.velnolix.sdk.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import com.velnolix.body.UnityActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationMgrTest {
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Read when the instance is made, before start() swaps the stream, so destroy() can put the
	 * real System.out back.
	 */
	private final PrintStream stdout = System.out;

	@Before
	public void start() {
		// Autoflush makes each println land in out at once, so assertions read complete lines.
		System.setOut(new PrintStream(out, true));
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		activity.RequiredInit();
	}

	@After
	public void destroy() {
		System.setOut(stdout);
		// destroyRemovesTheListeners destroys the activity itself and sets controller to null, so
		// this skips a second teardown.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Notification id (the PendingIntent's request code) -> trigger time, less `unit` ms, of every alarm. */
	private Map<Integer, Long> alarms(long unit) {
		Map<Integer, Long> m = new TreeMap<Integer, Long>();
		// The request code of each PendingIntent is the notification id. Trigger times are cut
		// down to a multiple of unit, so with unit 1000 an alarm at 08:00:00.250 becomes
		// 08:00:00.000 and matches the whole-second times the daily test computes.
		for (ScheduledAlarm a : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
			m.put(shadowOf(a.operation).getRequestCode(), a.getTriggerAtMs() / unit * unit);
		return m;
	}

	@Test
	public void requiredInitPrintsTheRegistrationIdOfTheActivity() {
		// getRegistrationID keeps its id in preferences after the first call, so this returns the
		// same id RequiredInit printed.
		assertTrue(out.toString().contains("RequiredInit============" + JPushInterface.getRegistrationID(activity)));
	}

	@Test
	public void countdownSchedulesWholeSecondsAndReplacesTheKey() {
		// Taken before the call, so trigger minus now is the delay plus a few milliseconds of run
		// time.
		long now = System.currentTimeMillis();
		activity.OpenPushNotification("key", 7, 2.7f, "title", "text", "ticker", 0, 0, "");
		assertEquals(Set.of(7), alarms(1).keySet());
		// A 2.7 s countdown is expected at 2000 ms, not 2700, so the fraction of a second is
		// dropped.
		assertEquals(2000, alarms(1).get(7) - now, 100);
		activity.OpenPushNotification("key", 8, 5f, "title", "text", "ticker", 0, 0, "");
		// Opening the same key with id 8 leaves only alarm 8, so the earlier id 7 alarm has been
		// removed.
		assertEquals(Set.of(8), alarms(1).keySet());
		assertEquals(5000, alarms(1).get(8) - now, 100);
		activity.OpenPushNotification("key", 8, 5f, "title", "text", "ticker", 1, 0, "");
		// The same call with 1 in the seventh argument is expected to leave no alarm at all.
		assertEquals(Map.of(), alarms(1));
	}

	@Test
	public void dailyLoopSchedulesFourteenDaysOnceUntilClosed() {
		long now = System.currentTimeMillis();
		Map<Integer, Long> expected = new TreeMap<Integer, Long>();
		int[][] times = { { 8, 0 }, { 20, 30 } };
		for (int day = 0; day < 14; day++)
			for (int j = 0; j < 2; j++) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now);
				c.add(Calendar.DAY_OF_MONTH, day);
				c.set(Calendar.HOUR_OF_DAY, times[j][0]);
				c.set(Calendar.MINUTE, times[j][1]);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				// Ids are 500000 + (day + 1) * 1000 + index of the time: day 0 at 20:30 gives
				// 501001, and day 13 at 08:00 gives 514000. Times already past are skipped, so a
				// run starting at 10:00 leaves out day 0's 08:00 and expects 27 alarms.
				if (c.getTimeInMillis() > now) expected.put(500000 + (day + 1) * 1000 + j, c.getTimeInMillis());
			}
		activity.OpenPushNotification("daily", 5, 0, "t", "c", "k", 0, 1, "08:00:00,20:30:00");
		assertEquals(expected, alarms(1000));
		// A second loop under the same key is ignored. Closing an unknown key, or closing with 0,
		// changes nothing either, as the next check shows.
		activity.OpenPushNotification("daily", 6, 0, "t", "c", "k", 0, 1, "09:00:00");
		activity.ClosePushNotification("unknown", 1, 0);
		activity.ClosePushNotification("daily", 0, 0);
		assertEquals(expected, alarms(1000));
		activity.OpenPushNotification("next", 6, 0, "t", "c", "k", 0, 1, "08:00:00,20:30:00");
		activity.ClosePushNotification("next", 1, 0); // pushid 6 leaves pushid 5's days alone
		assertEquals(expected, alarms(1000));
		// Closing the original key with 1 removes all fourteen days.
		activity.ClosePushNotification("daily", 1, 0);
		assertEquals(Map.of(), alarms(1000));
		// After a full close, the same loop can be scheduled again.
		activity.OpenPushNotification("daily", 5, 0, "t", "c", "k", 0, 1, "08:00:00,20:30:00");
		assertEquals(expected, alarms(1000));
	}

	@Test
	public void stopAndResumePush() {
		activity.StopPush();
		assertTrue(JPushInterface.isPushStopped(activity));
		activity.ResumePush();
		assertFalse(JPushInterface.isPushStopped(activity));
	}

	@Test
	public void aliasAndTagsAreSetAndTheAnswerLogged() {
		// "a,b,a" is expected to become the set {a, b}, with the repeat dropped.
		activity.SetAliasAndTags("u1", "a,b,a");
		// The '-' makes this alias invalid, so nothing is kept and u1 from the first call stays.
		activity.SetAliasAndTags("u-1", "a");
		// setAliasAndTags posts its answer to the main looper; running the looper here lets both
		// answers print before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Set.of("a", "b"), activity.getSharedPreferences("jpush_stand_in", 0).getStringSet("tags", null));
		assertEquals("u1", activity.getSharedPreferences("jpush_stand_in", 0).getString("alias", null));
		assertTrue(out.toString().contains("alias********u1    标签设置成功"));
		assertTrue(out.toString().contains("alias********u-1    标签设置失败  code：" + JPushInterface.ERROR_INVALID_ALIAS));
	}

	@Test
	public void destroyRemovesTheListeners() {
		controller.pause().stop().destroy();
		controller = null;
		// With the activity destroyed, StopPush is expected not to reach JPushInterface, so push
		// stays running.
		activity.StopPush();
		assertFalse(JPushInterface.isPushStopped(activity));
	}
}
