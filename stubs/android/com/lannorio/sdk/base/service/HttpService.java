/** Stand-in for the platform SDK's HttpService: the platform server calls (here only the pay notification, kept locally). */
package com.lannorio.sdk.base.service;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.Exception.OasisSdkException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class HttpService {

	private static final HttpService instance = new HttpService();

	private final List<String> notifiedParams = new ArrayList<String>();

	public static HttpService getInstance() {
		return instance;
	}

	/**
	 * Tells the pay server about a paid order. params is a query string ("a=1&b=2") that must
	 * carry oasorderid. The params are recorded and the answer comes on the calling thread:
	 * success(orderId), or error(...) when oasorderid is missing.
	 */
	public void notifyPayResult(String params, OasisCallback callback)
			throws OasisSdkException, UnsupportedEncodingException {
		if (params == null) {
			throw new OasisSdkException("no params");
		}
		String orderId = null;
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("oasorderid")) {
				orderId = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		if (orderId == null || orderId.length() == 0) {
			callback.error("oasorderid missing");
			return;
		}
		synchronized (notifiedParams) {
			notifiedParams.add(params);
		}
		callback.success(orderId);
	}

	/** Every params string that notifyPayResult accepted, in order. */
	public List<String> getNotifiedParams() {
		synchronized (notifiedParams) {
			return new ArrayList<String>(notifiedParams);
		}
	}
}
