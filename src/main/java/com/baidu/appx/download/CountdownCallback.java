/*
 * Handles the answer to a banner ad page request: it gives the items to the banner and, for the
 * first page, starts the rotation with advance.
 */
package com.baidu.appx.download;

import android.util.Log;

import com.baidu.appx.banner.AppXBanner;

/**
 * Result of a page of banner ads: adds the items, each shown for the response's freq seconds
 * before its countdown, and shows the first one at once.
 */
public final class CountdownCallback implements ResultCallback<AdListResponse> {
    final AppXBanner banner;

    public CountdownCallback(AppXBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onSuccess(AdListResponse result) {
        if (result != null && result.list != null && !result.list.isEmpty()) {
            AppXBanner.setItemsDuration(result.list, result.freq);
            // Read before addAll: advance runs only when the banner had no items yet, so later
            // pages only extend the list.
            boolean first = AppXBanner.getBannerItems(banner).isEmpty();
            AppXBanner.getBannerItems(banner).addAll(result.list);
            // pageSize holds the size of the latest page only, e.g. 5 after a 5-item page even if
            // 10 items are queued.
            banner.pageSize = result.list.size();
            if (first) {
                banner.advance();
            }
        }
    }

    @Override
    public final void onError(ResultCode errorCode) {
        Log.w("AppXBanner", "load ads: " + errorCode.message);
    }
}
