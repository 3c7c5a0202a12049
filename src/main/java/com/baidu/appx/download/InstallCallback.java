/*
 * Turns an ad's app detail into an AppInfo download task and hands it to DownloadManager2, or
 * shows the queue notification when the task is already known.
 */
package com.baidu.appx.download;

import android.util.Log;

import com.baidu.appx.banner.AppXBanner;

/**
 * Details of a banner ad's app: downloads it unless it is already downloading or downloaded.
 */
public final class InstallCallback implements ResultCallback<AppDetail> {
    final AppXBanner banner;
    final int advId;

    public InstallCallback(AppXBanner banner, int advId) {
        this.banner = banner;
        this.advId = advId;
    }

    @Override
    public final void onSuccess(AppDetail detail) {
        // an empty answer body succeeds with no detail
        if (detail == null) {
            return;
        }
        AppInfo appInfo = new AppInfo();
        // appId must be decimal text; anything else throws NumberFormatException here.
        appInfo.type = Integer.parseInt(detail.appId);
        appInfo.advId = advId;
        appInfo.packageName = detail.packageName;
        appInfo.id = detail.downloadUrl;
        appInfo.version = detail.iconUrl;
        appInfo.url = detail.appName;
        appInfo.tag = detail.description;
        appInfo.iconUrl = detail.versionCode;
        appInfo.flag = detail.isOpen;
        DownloadManager2 dm = DownloadManager2.getInstance();
        // A task counts as new only if no running download has this URL and no finished one has
        // this package; for example, a finished download of the same package shows the
        // notification instead.
        if (dm.findDownloading(appInfo.id) == null && dm.findFinished(appInfo.packageName) == null) {
            dm.addDownload(banner.getContext(), appInfo);
        } else {
            dm.showQueueNotification(banner.getContext());
        }
    }

    @Override
    public final void onError(ResultCode errorCode) {
        Log.w("AppXBanner", "ad info: " + errorCode.message);
    }
}
