/**
 * Stand-in for the push SDK's JPushInterface: local notifications scheduled on AlarmManager, a
 * registration id kept per install, and alias/tags kept in SharedPreferences. There is no push
 * server behind it.
 */
package cn.jpush.android.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.AlarmReceiver;

public class JPushInterface {

	/** setAliasAndTags: the alias is not 1..40 letters, digits or '_'. */
	public static final int ERROR_INVALID_ALIAS = 101;
	/** setAliasAndTags: a tag is not 1..40 letters, digits or '_'. */
	public static final int ERROR_INVALID_TAG = 102;

	private static final String TAG = "JPushInterface";
	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_STOPPED = "push_stopped";
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_TAGS = "tags";

	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		String id = getRegistrationID(context);
		log("init, registration id " + id);
	}

	/** A random id made on first use and kept in SharedPreferences, so it is stable per install. */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = prefs(context);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}

	/**
	 * Sets an RTC_WAKEUP alarm at the notification's broadcast time that fires AlarmReceiver.
	 * The PendingIntent's request code is the notification id, so adding the same id again
	 * replaces the earlier alarm.
	 */
	public static void addLocalNotification(Context context, JPushLocalNotification notification) {
		Intent intent = alarmIntent(context);
		intent.putExtra(AlarmReceiver.EXTRA_NOTIFICATION_ID, notification.getNotificationId());
		intent.putExtra(AlarmReceiver.EXTRA_TITLE, notification.getTitle());
		intent.putExtra(AlarmReceiver.EXTRA_CONTENT, notification.getContent());
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) notification.getNotificationId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, notification.getBroadcastTime(), pi);
		log("local notification " + notification.getNotificationId() + " at " + notification.getBroadcastTime());
	}

	/** Cancels the alarm of that notification id; an unknown id does nothing. */
	public static void removeLocalNotification(Context context, long notificationId) {
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) notificationId, alarmIntent(context),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
			log("removed local notification " + notificationId);
		}
	}

	/** While stopped, AlarmReceiver shows nothing. The state survives restarts. */
	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
		log("push stopped");
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
		log("push resumed");
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	/**
	 * Keeps the alias and tags when every one of them is 1..40 letters, digits or '_' (a null
	 * set counts as no tags), and answers code 0 with them; otherwise keeps nothing and answers
	 * ERROR_INVALID_ALIAS or ERROR_INVALID_TAG with what was passed. The answer comes on the main
	 * looper.
	 */
	public static void setAliasAndTags(Context context, final String alias, Set<String> tags,
			final TagAliasCallback callback) {
		final Set<String> tagSet = tags == null ? new HashSet<String>() : new HashSet<String>(tags);
		int code = 0;
		if (!isValidName(alias)) {
			code = ERROR_INVALID_ALIAS;
		} else {
			for (String tag : tagSet) {
				if (!isValidName(tag)) {
					code = ERROR_INVALID_TAG;
					break;
				}
			}
		}
		if (code == 0) {
			prefs(context).edit().putString(KEY_ALIAS, alias).putStringSet(KEY_TAGS, tagSet).commit();
		}
		log("setAliasAndTags " + alias + " " + tagSet + " -> " + code);
		if (callback == null) {
			return;
		}
		final int result = code;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(result, alias, tagSet);
			}
		});
	}

	private static boolean isValidName(String name) {
		if (name == null || name.length() < 1 || name.length() > 40) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	/** The alarm intent; PendingIntents for it differ only by request code. */
	private static Intent alarmIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(AlarmReceiver.ACTION_LOCAL_NOTIFICATION);
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}
}
