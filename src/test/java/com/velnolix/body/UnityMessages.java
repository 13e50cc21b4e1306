package com.velnolix.body;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the game receives: every UnitySendMessage line printed while a test runs, as
 * "method message". await runs the main looper while it waits, since answers may be posted there.
 */
public class UnityMessages {
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static final String PREFIX = "UnitySendMessage sdks ";

	static {
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith(PREFIX)) {
					received.add(line.substring(PREFIX.length()));
				}
				super.println(line);
			}
		});
	}

	public static void clear() {
		received.clear();
	}

	public static List<String> all() {
		return received;
	}

	/**
	 * The message of the first call of that method, or null when none came within timeoutMs.
	 */
	public static String await(String method, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String line : received) {
				if (line.startsWith(method + " ")) {
					return line.substring(method.length() + 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * await for up to 5 s, then clear, so that the next call sees only what comes after.
	 */
	public static String awaitAndClear(String method) throws InterruptedException {
		String message = await(method, 5000);
		clear();
		return message;
	}
}
