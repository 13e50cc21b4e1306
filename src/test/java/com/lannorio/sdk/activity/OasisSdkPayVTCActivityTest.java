/*
 * Tests that the pay activity, started with a PayInfoDetail extra, hands the order to VTCPay and
 * finishes, and then checks what ends up tracked, notified to the server and cached. The pay
 * helper builds the activity, pumps the main looper until it finishes, and then tears it down.
 * Each test then reads global recorders: VTCPay.lastOrder, BaseUtils' tracked results and cache,
 * and HttpService's notified params. VTCPay.paidResult is static, so a test sets it before calling
 * pay to choose the payment outcome.
 */
package com.lannorio.sdk.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.service.HttpService;
import com.lannorio.sdk.base.utils.BaseUtils;
import com.lannorio.sdk.base.utils.HashUtils;
import com.vtcpay.lib.home.VTCPay;
import com.vtcpay.lib.model.CallbackModel;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OasisSdkPayVTCActivityTest {

	@After
	public void unpaid() {
		// JUnit does not fix test order, so the result is reset after every test; the unpaid test
		// never sets it and relies on it being null.
		VTCPay.paidResult = null;
	}

	/** Runs one payment of 50000 for that order until the activity finishes. */
	private static void pay(String orderId) throws Exception {
		PayInfoDetail info = new PayInfoDetail();
		info.orderId = orderId;
		info.amount = "50000";
		info.fb_description = "Gems";
		ActivityController<OasisSdkPayVTCActivity> c = Robolectric.buildActivity(OasisSdkPayVTCActivity.class,
				new Intent().putExtra("payInfo", info)).setup();
		// Bounded at 3 s so that a stuck payment fails the assertion below instead of hanging; the
		// sleep gives work on other threads time to post back to the looper.
		long end = System.currentTimeMillis() + 3000;
		while (!c.get().isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list, so a missing record fails the test.
	 */
	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void unpaidOrderIsTrackedAndFinishes() throws Exception {
		pay("o1");
		// Four space-separated fields: 0, the HashUtils hash of the key string, the amount and
		// fb_description.
		assertEquals("0 " + HashUtils.hash("YOUR_SECRET_KEY") + " 50000 Gems", VTCPay.lastOrder);
		assertTrue(last(BaseUtils.getTrackedPayResults()).startsWith("o1:0:"));
	}

	@Test
	public void paidOrderNotifiesTheServerAndKeepsItCachedUntilConfirmed() throws Exception {
		// The fields reappear in the notified params below, in this order: orderstatus=1,
		// ordercode=C1, amount=50000, sign=sig, websiteid=7.
		VTCPay.paidResult = new CallbackModel(1, "C1", 50000, "sig", 7);
		pay("o2");
		String params = "oasorderid=o2&orderstatus=1&ordercode=C1&amount=50000&sign=sig&websiteid=7"
				+ "&from=android_sdk_vtcpay";
		assertEquals(params, last(HttpService.getInstance().getNotifiedParams()));
		// Once the server confirms, the tracked status becomes -1 and the cache entry is dropped.
		assertEquals("o2:-1:", last(BaseUtils.getTrackedPayResults()));
		assertNull(BaseUtils.getCachedOrder("o2"));

		pay(""); // the server refuses an order without id: its params stay cached
		// Replacing "o2" is valid because it occurs only once in params, giving
		// "oasorderid=&orderstatus=1…".
		assertEquals(params.replace("o2", ""), BaseUtils.getCachedOrder(""));

		// With status 0, nothing is sent and nothing is cached.
		VTCPay.paidResult = new CallbackModel(0, "C3", 50000, "sig", 7);
		int notified = HttpService.getInstance().getNotifiedParams().size();
		pay("o3");
		assertEquals(notified, HttpService.getInstance().getNotifiedParams().size());
		assertNull(BaseUtils.getCachedOrder("o3"));
	}
}
