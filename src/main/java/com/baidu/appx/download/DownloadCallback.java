/*
 * Result handler for a banner install report: success needs no action, and a failure only writes
 * its message to the log under the AppXBanner tag.
 */
package com.baidu.appx.download;

import android.util.Log;

import com.baidu.appx.banner.AppXBanner;

/**
 * Result of reporting the install (download start) of a banner ad; the report needs no further
 * step.
 */
public final class DownloadCallback implements ResultCallback<Object> {
    final AppXBanner banner;

    public DownloadCallback(AppXBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onSuccess(Object result) {
    }

    @Override
    public final void onError(ResultCode errorCode) {
        Log.w("AppXBanner", "report install: " + errorCode.message);
    }
}
