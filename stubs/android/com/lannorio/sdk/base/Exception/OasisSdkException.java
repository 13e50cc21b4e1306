/** Stand-in for the platform SDK's OasisSdkException: a request to the platform server failed. */
package com.lannorio.sdk.base.Exception;

public class OasisSdkException extends Exception {

	private static final long serialVersionUID = 1L;

	public OasisSdkException(String message) {
		super(message);
	}
}
