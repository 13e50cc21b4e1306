/** Stand-in for the platform SDK's CurrencyCode: the currency of a billing request. */
package com.lannorio.sdk;

public enum CurrencyCode {
	TWD, USD
}
