package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnolix.body.UnityActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the Unity engine as the app's start: launches UnityActivity under Robolectric (its
 * real onCreate and InitSDK) and then reads lines from standard input, as the game and the player
 * would act. A line naming a public UnityActivity method calls it with the words that follow
 * ("" for an empty string), on the main thread, as the game does. Other lines:
 * back | key CODE | click positive|negative|neutral | wait MS | pause | resume | stop | destroy |
 * result REQUEST RESULT | intent ACTION | quit.
 * Between lines the main looper runs and its clock follows real time, so posted work, alarms and
 * animations proceed; RTC alarms go off when the wall clock reaches them. UnityPlayer prints each
 * UnitySendMessage; the host says what the screen comes to show (started activities, dialogs,
 * pages, notifications).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(UnityHost.class).wasSuccessful() ? 0 : 1);
	}

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2, DESTROYED = 3;
	private ActivityController<UnityActivity> controller;
	private int state = RESUMED;
	private Dialog shown;
	private final List<Notification> notified = new ArrayList<Notification>();
	private long clock = System.currentTimeMillis();

	@Test
	public void run() throws Exception {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						lines.put(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add("quit");
			}
		});
		reader.setDaemon(true);
		reader.start();

		// The player has allowed the microphone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		// From here frames come only as the clock moves on, so animations take their real time.
		ShadowChoreographer.setPaused(true);
		runLooper();
		System.out.println("UnityHost ready");
		while (true) {
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null) {
				List<String> words = split(line);
				if (words.size() == 1 && words.get(0).equals("quit")) {
					break;
				}
				if (!words.isEmpty()) {
					try {
						command(words);
					} catch (Exception e) {
						System.out.println("UnityHost error: " + (e.getCause() != null ? e.getCause() : e));
					}
				}
			}
			runLooper();
			report();
			System.out.flush();
		}
	}

	/**
	 * Says what the screen now shows that it did not before: an activity the app started, a
	 * notification, a dialog (title and message) or a page (its url).
	 */
	private void report() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("UnityHost started " + started + " " + started.getData());
		}
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (!notified.contains(n)) {
				notified.add(n);
				System.out.println("UnityHost shows notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || dialog == shown || !dialog.isShowing()) {
			return;
		}
		shown = dialog;
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("UnityHost shows dialog \"" + alert.getTitle() + "\" \"" + alert.getMessage() + "\"");
		} else {
			View view = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("UnityHost shows " + (view instanceof WebView
					? "page " + shadowOf((WebView) view).getLastLoadedUrl() : "dialog"));
		}
	}

	private void command(List<String> words) throws Exception {
		UnityActivity activity = controller.get();
		String name = words.get(0);
		switch (name) {
			case "back":
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return;
			case "key":
				int code = Integer.parseInt(words.get(1));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				return;
			case "click":
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				int which = words.get(1).equals("positive") ? DialogInterface.BUTTON_POSITIVE
						: words.get(1).equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
				if (dialog == null || !dialog.isShowing() || dialog.getButton(which) == null) {
					System.out.println("UnityHost: no such dialog button");
				} else {
					dialog.getButton(which).performClick();
				}
				return;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(words.get(1));
				while (System.currentTimeMillis() < end) {
					Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
					runLooper();
					report();
				}
				return;
			case "pause":
				toState(PAUSED);
				return;
			case "resume":
				toState(RESUMED);
				return;
			case "stop":
				toState(STOPPED);
				return;
			case "destroy":
				toState(DESTROYED);
				return;
			case "result":
				shadowOf(activity).callOnActivityResult(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)), null);
				return;
			case "intent":
				controller.newIntent(new Intent(words.get(1)));
				return;
			default:
				call(activity, name, words.subList(1, words.size()));
		}
	}

	/**
	 * Walks the activity through the lifecycle, one step at a time, to the state asked for.
	 */
	private void toState(int target) {
		while (state != target && state != DESTROYED) {
			if (target == RESUMED) {
				if (state == STOPPED) {
					controller.restart();
					state = PAUSED;
				} else {
					controller.resume();
					state = RESUMED;
				}
			} else if (state > target) {
				return;
			} else if (state == RESUMED) {
				controller.pause();
				state = PAUSED;
			} else if (state == PAUSED) {
				controller.stop();
				state = STOPPED;
			} else {
				controller.destroy();
				state = DESTROYED;
			}
		}
	}

	/**
	 * Calls the public method of that name whose parameter count matches, converting each word
	 * to the parameter's type (String, int, float or boolean).
	 */
	private void call(UnityActivity activity, String name, List<String> args) throws Exception {
		for (Method method : UnityActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != args.size()) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String arg = args.get(i);
				values[i] = types[i] == int.class ? Integer.valueOf(arg)
						: types[i] == float.class ? Float.valueOf(arg)
						: types[i] == boolean.class ? (Object) Boolean.valueOf(arg) : arg;
			}
			method.invoke(activity, values);
			return;
		}
		System.out.println("UnityHost: no method " + name + " with " + args.size() + " arguments");
	}

	/**
	 * Fires the RTC alarms whose time has come by the wall clock, then runs what is due on the
	 * main looper, moving its clock on by the real time passed in whole frame delays, each step
	 * drawing one frame (the rest waits for the next call).
	 */
	private void runLooper() {
		long now = System.currentTimeMillis();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if ((alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC) && alarm.getTriggerAtMs() <= now) {
				alarms.fireAlarm(alarm);
			}
		}
		long frame = ShadowChoreographer.getFrameDelay().toMillis();
		do {
			long step = now - clock >= frame ? frame : 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			clock += step;
		} while (now - clock >= frame);
	}

	/**
	 * Splits on spaces; "double quotes" keep spaces and "" is an empty word.
	 */
	static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
