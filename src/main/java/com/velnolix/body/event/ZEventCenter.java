package com.velnolix.body.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event bus between UnityActivity and the managers. Listeners are called in the order they
 * were added, on the dispatching thread. A listener may add or remove listeners, its own too,
 * while an event is dispatched: the dispatch goes over the list as it was when it began, and
 * skips a listener that was removed meanwhile.
 */
public class ZEventCenter {
	private static final Map<String, List<ZEventDispatch>> listeners = new HashMap<String, List<ZEventDispatch>>();

	public static synchronized void addStateListener(String type, ZEventDispatch listener) {
		List<ZEventDispatch> list = listeners.get(type);
		if (list == null) {
			list = new CopyOnWriteArrayList<ZEventDispatch>();
			listeners.put(type, list);
		}
		list.add(listener);
	}

	public static synchronized void removeStateListener(String type, ZEventDispatch listener) {
		List<ZEventDispatch> list = listeners.get(type);
		if (list != null) {
			list.remove(listener);
		}
	}

	public static void dispatchEvent(ZEvent event) {
		List<ZEventDispatch> list;
		synchronized (ZEventCenter.class) {
			list = listeners.get(event.type);
		}
		if (list == null) {
			return;
		}
		for (ZEventDispatch listener : list) {
			if (list.contains(listener)) {
				listener.Changed(event);
			}
		}
	}
}
