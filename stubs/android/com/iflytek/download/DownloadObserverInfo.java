/** Stand-in for the download SDK's DownloadObserverInfo: the state of one download. */
package com.iflytek.download;

public class DownloadObserverInfo {

	private int status;
	private String filePath;

	/** 4 finished, 5 failed; 0 before either. */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
