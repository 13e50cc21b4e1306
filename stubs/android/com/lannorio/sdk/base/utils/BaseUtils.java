/** Stand-in for the platform SDK's BaseUtils: logging, payment tracking and the cache of unconfirmed orders. */
package com.lannorio.sdk.base.utils;

import android.util.Log;

import com.lannorio.sdk.base.entity.PayInfoDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseUtils {

	/** orderId -> the notify params of a paid order the server has not confirmed yet. */
	private static final Map<String, String> cachedOrders = new ConcurrentHashMap<String, String>();
	/** Tracked payment results as "orderId:resultCode:message". */
	private static final List<String> payResults = new ArrayList<String>();

	public static void logDebug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/** Records a payment result (resultCode -1 paid, 0 failed). */
	public static void trackPayResult(PayInfoDetail payInfo, int resultCode, String message) {
		synchronized (payResults) {
			payResults.add(payInfo.orderId + ":" + resultCode + ":" + message);
		}
	}

	public static List<String> getTrackedPayResults() {
		synchronized (payResults) {
			return new ArrayList<String>(payResults);
		}
	}

	public static void cacheOrderParams(String orderId, String params) {
		cachedOrders.put(orderId, params);
	}

	/** The cached params of the order, or null. */
	public static String getCachedOrder(String orderId) {
		return cachedOrders.get(orderId);
	}

	public static void clearCachedOrder(String orderId) {
		cachedOrders.remove(orderId);
	}
}
