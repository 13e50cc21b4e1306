/** Stand-in for the download SDK's DownloadTaskCallBack: events of one download. */
package com.iflytek.download;

public interface DownloadTaskCallBack {
	void onStatusChanged(DownloadObserverInfo info);

	void onRemoved(DownloadObserverInfo info);

	void onProgress(DownloadObserverInfo info);

	void onAdded(DownloadObserverInfo info);
}
