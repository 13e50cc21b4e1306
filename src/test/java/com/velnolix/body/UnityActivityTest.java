package com.velnolix.body;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		controller.pause().stop().destroy();
	}

	@Test
	public void getConfigAnswersTheConfig() throws Exception {
		activity.GetConfig();
		assertEquals("1_1_1.0", UnityMessages.await("OnConfig", 1000));
	}
}
