/** Stand-in for the platform SDK's OasisCallback: the answer to an asynchronous request. */
package com.lannorio.sdk;

public interface OasisCallback {
	void success(Object o);

	void error(String msg);
}
