/*
 * Checks that ZEventCenter dispatch tolerates removals made during a dispatch. On the first event,
 * listener a removes itself and b, so b is skipped while c still runs; the second event reaches
 * only c, which gives a, c, c.
 */
package com.velnolix.body.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ZEventCenterTest {

	@Test
	public void aListenerMayRemoveListenersWhileAnEventIsDispatched() {
		final List<String> called = new ArrayList<String>();
		// An array lets each lambda refer to the listeners, including itself.
		final ZEventDispatch[] l = new ZEventDispatch[3];
		l[0] = e -> {
			called.add("a");
			ZEventCenter.removeStateListener("t", l[0]);
			ZEventCenter.removeStateListener("t", l[1]);
		};
		l[1] = e -> called.add("b");
		l[2] = e -> called.add("c");
		for (ZEventDispatch d : l) {
			ZEventCenter.addStateListener("t", d);
		}
		ZEventCenter.dispatchEvent(new ZEvent("t"));
		ZEventCenter.dispatchEvent(new ZEvent("t"));
		// Removes the last listener from the shared static registry.
		ZEventCenter.removeStateListener("t", l[2]);
		assertEquals(Arrays.asList("a", "c", "c"), called);
	}
}
