/** Stand-in for the cloud storage SDK's HttpResponseListener: the answer to an upload. */
package com.iflytek.cloud.storage;

import com.iflytek.cloud.storage.parameters.ResponseParameters;

public interface HttpResponseListener {
	void onSuccess(long requestID, ResponseParameters response);

	void onFailed(long requestID, int errorID);
}
