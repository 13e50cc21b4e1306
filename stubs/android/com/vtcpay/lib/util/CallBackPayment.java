/** Stand-in for the VTC pay SDK's CallBackPayment: the answers to createOrder. */
package com.vtcpay.lib.util;

import com.vtcpay.lib.model.CallbackModel;

public interface CallBackPayment {
	void paymentSuccess(String message);

	void paymentError(String message);

	void paymentModelSuccess(CallbackModel message);
}
