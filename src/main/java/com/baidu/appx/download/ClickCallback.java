/*
 * Result handler for a banner click report: success needs no action, and a failure only logs its
 * message under the AppXBanner tag.
 */
package com.baidu.appx.download;

import android.util.Log;

import com.baidu.appx.banner.AppXBanner;

/**
 * Result of reporting a click on a banner ad; the report needs no further step.
 */
public final class ClickCallback implements ResultCallback<Object> {
    final AppXBanner banner;

    public ClickCallback(AppXBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onSuccess(Object result) {
    }

    @Override
    public final void onError(ResultCode errorCode) {
        Log.w("AppXBanner", "report click: " + errorCode.message);
    }
}
