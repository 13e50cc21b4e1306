package com.iflytek.cloud.im.entity;

import com.iflytek.download.DownloadObserverInfo;

/**
 * The finished download handed to ResultCallback.onSuccess by downloadFile. The callback's data
 * is untyped, so this takes it as an Object; anything but a DownloadObserverInfo gives a null
 * path.
 */
public class DownloadInfo {

    private String filePath;

    public DownloadInfo(Object observerInfo) {
        if (observerInfo instanceof DownloadObserverInfo) {
            filePath = ((DownloadObserverInfo) observerInfo).getFilePath();
        }
    }

    public String getFilePath() {
        return filePath;
    }
}
