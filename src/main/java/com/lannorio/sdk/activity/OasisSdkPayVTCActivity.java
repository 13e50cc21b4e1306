/*
 * Runs a VTC Pay order for the PayInfoDetail passed in the intent extra "payInfo" and reports a
 * completed order to the server. onCreate posts message 100 to PayHandler, which calls
 * startVtcPayment; the VTCPay callbacks then drive everything else through the same handler. A
 * status-1 result is cached with BaseUtils.cacheOrderParams and sent through HttpService on a
 * background thread. Message 153 clears that cache after the server accepts it, and message 6
 * closes the screen after a payment error, a non-1 status or a server error.
 */
package com.lannorio.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.Exception.OasisSdkException;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.service.HttpService;
import com.lannorio.sdk.base.utils.BaseUtils;
import com.lannorio.sdk.base.utils.HashUtils;
import com.vtcpay.lib.home.VTCPay;
import com.vtcpay.lib.model.CallbackModel;
import com.vtcpay.lib.util.CallBackPayment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class OasisSdkPayVTCActivity extends OasisSdkBaseActivity {
	private VTCPay vtcPay;
	private String vtcMerchantId = "000000000";
	private String secretKey = "YOUR_SECRET_KEY";
	private String accountName = "SampleStudio";

	PayInfoDetail payInfoDetail;
	PayHandler payHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "payInfo" extra must be present and be a PayInfoDetail, and its amount must parse as
		// an integer in startVtcPayment.
		payInfoDetail = (PayInfoDetail) getIntent().getExtras().get("payInfo");
		payHandler = new PayHandler(this);
		// The payment is started through the handler, so it runs after onCreate returns, on the
		// looper of the thread that built the handler.
		payHandler.sendEmptyMessage(100);
	}

	private void startVtcPayment() {

		vtcPay = new VTCPay();
		// The signature is the lowercase hash of the fixed secret key only, so it does not change
		// with the order or the amount.
		String signature = HashUtils.hash(secretKey).toLowerCase();
		vtcPay.createOrder(this, Integer.valueOf(vtcMerchantId), signature, accountName, "",
				Integer.valueOf(payInfoDetail.amount), "", payInfoDetail.fb_description, 0.0, 0.0, 0.0, new CallBackPayment() {

					@Override
					public void paymentSuccess(String message) {
						// This only logs; tracking, the server notify and closing the screen
						// happen in paymentModelSuccess.
						BaseUtils.logDebug("OasisSdkPayVTCActivity", message + "-----" + payInfoDetail.orderId);
					}

					@Override
					public void paymentError(String message) {
						BaseUtils.logDebug("OasisSdkPayVTCActivity", message);
						// The failure is tracked with status 0, then message 6 hides the wait
						// screen and finishes.
						BaseUtils.trackPayResult(payInfoDetail, 0, message);
						payHandler.sendEmptyMessage(6);
					}

					@Override
					public void paymentModelSuccess(final CallbackModel result) {
						// The wait screen is shown before the status is checked; message 6 hides
						// it on every path that posts 6.
						setWaitScreen(true);
						if (result.getOrderStatus() == 1) {
							BaseUtils.trackPayResult(payInfoDetail, -1, "");
							final StringBuffer orderParams = new StringBuffer();
							orderParams.append("oasorderid=" + payInfoDetail.orderId);
							orderParams.append("&orderstatus=" + result.getOrderStatus());
							orderParams.append("&ordercode=" + result.getOrderCode());
							orderParams.append("&amount=" + result.getAmount());
							orderParams.append("&sign=" + result.getSign());
							orderParams.append("&websiteid=" + result.getWebsiteId());
							orderParams.append("&from=android_sdk_vtcpay");

							// The params are cached under the order id before the request, and
							// only message 153 after a successful notify clears them, so a failed
							// notify leaves the entry cached.
							BaseUtils.cacheOrderParams(payInfoDetail.orderId, orderParams.toString());

							// The callbacks on this thread only post messages, so the screen
							// changes still happen in the handler.
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										HttpService.getInstance().notifyPayResult(orderParams.toString(), new OasisCallback() {
											@Override
											public void success(Object obj) {
												payHandler.sendEmptyMessage(153);
											}

											@Override
											public void error(String errorMsg) {
												payHandler.sendEmptyMessage(6);
											}
										});
									} catch (OasisSdkException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}

							}).start();

						} else {// cancel
							// Any status other than 1 closes the screen without tracking a result.
							payHandler.sendEmptyMessage(6);
						}
					}

				});

	}

	/**
	 * The handler is static and holds the activity weakly, so queued messages do not keep a
	 * finished activity alive; messages that arrive after it is collected are dropped.
	 */
	public static class PayHandler extends Handler {
		private WeakReference<OasisSdkPayVTCActivity> mOuter;

		public PayHandler(OasisSdkPayVTCActivity outer) {
			mOuter = new WeakReference<OasisSdkPayVTCActivity>(outer);
		}

		@Override
		public void handleMessage(Message msg) {
			final OasisSdkPayVTCActivity outer = mOuter.get();
			if (outer != null) {
				switch (msg.what) {
				case 6:
					outer.setWaitScreen(false);
					outer.finish();
					break;
				case 100:
					outer.startVtcPayment();
					break;
				case 153:
					BaseUtils.clearCachedOrder(outer.payInfoDetail.orderId);
					// Closing goes through message 6 so the wait screen is hidden before finish.
					outer.payHandler.sendEmptyMessage(6);
					break;
				}

			}
		}
	}
}
