/** Stand-in for the VTC pay SDK's VTCPay: billing that never pays unless a test sets paidResult. */
package com.vtcpay.lib.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vtcpay.lib.model.CallbackModel;
import com.vtcpay.lib.util.CallBackPayment;

public class VTCPay {

	/** Set by tests only: when non-null, createOrder answers paymentModelSuccess(paidResult). */
	public static CallbackModel paidResult;

	/** The last order made, as "merchantId signature amount description"; read by tests. */
	public static String lastOrder;

	public VTCPay() {
	}

	/**
	 * The extra arguments are not used. Answers on the main looper: paymentError (nothing paid),
	 * or paymentModelSuccess(paidResult) when paidResult is set.
	 */
	public void createOrder(Activity activity, int merchantId, String signature, String accountName, String extra1,
			int amount, String extra2, String description, double extra3, double extra4, double extra5,
			final CallBackPayment callback) {
		lastOrder = merchantId + " " + signature + " " + amount + " " + description;
		final CallbackModel result = paidResult;
		final String message = "payment of " + amount + " to merchant " + merchantId + " not made";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					callback.paymentModelSuccess(result);
				} else {
					callback.paymentError(message);
				}
			}
		});
	}
}
