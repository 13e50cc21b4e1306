/** Stand-in for the iFlytek download SDK's DownloadTaskCallBack: events of one download. */
package com.iflytek.download;

public interface DownloadTaskCallBack {
	void onStatusChanged(DownloadObserverInfo info);

	void onRemoved(DownloadObserverInfo info);

	void onProgress(DownloadObserverInfo info);

	void onAdded(DownloadObserverInfo info);
}
