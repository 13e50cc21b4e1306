/** Stand-in for the platform SDK's PayInfoDetail: one order handed to a payment screen. */
package com.lannorio.sdk.base.entity;

import java.io.Serializable;

public class PayInfoDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	public String orderId;
	/** Whole-number amount as text. */
	public String amount;
	public String fb_description;
	public String productId;
}
