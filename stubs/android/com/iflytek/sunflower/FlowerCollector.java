/** Stand-in for the analytics SDK's FlowerCollector: events are recorded in memory, nothing is sent. */
package com.iflytek.sunflower;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlowerCollector {

	/** Event ids of onEvent and error ids of onError, in call order. */
	private static final List<String> events = new ArrayList<String>();

	public static void onEvent(Context context, String eventId) {
		record(eventId);
	}

	/** The map is not kept. */
	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		record(eventId);
	}

	/** The message is not kept. */
	public static void onError(Context context, String errorId, String msg) {
		record(errorId);
	}

	public static List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	// Settings of the collection; nothing is collected beyond the list above.
	public static void setAutoLocation(boolean enabled) {
	}

	public static void setDebugMode(boolean enabled) {
	}

	public static void setCaptureUncaughtException(boolean enabled) {
	}

	public static void setCatchAnr(boolean enabled) {
	}

	public static void setAppid(String appId) {
	}

	public static void onResume(Context context) {
	}

	private static void record(String id) {
		synchronized (events) {
			events.add(id);
		}
	}
}
