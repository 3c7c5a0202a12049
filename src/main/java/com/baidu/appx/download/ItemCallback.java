/*
 * Once a banner item's view is ready, shows it, makes it clickable, and schedules BannerHandler's
 * message 0 after the item's extra seconds.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.view.View;

import com.baidu.appx.banner.AppXBanner;

/**
 * Called when an item view of an {@link AppXBanner} is bound: shows it, reports clicks on it, and
 * starts its time, after which the countdown begins.
 */
public final class ItemCallback implements Callback, View.OnClickListener {
    final AppXBanner banner;
    final AdItem item;

    public ItemCallback(AppXBanner banner, AdItem item) {
        this.banner = banner;
        this.item = item;
    }

    @Override
    public final void onComplete() {
        // The item was put in the switcher at the current index modulo 2.
        banner.switcher.setDisplayedChild(AppXBanner.getCurrentIndex(banner) % 2);
        banner.switcher.getCurrentView().setOnClickListener(this);
        Handler handler = AppXBanner.getHandler(banner);
        // Removing any pending message 0 first keeps one timer per banner, so an earlier item
        // cannot end this item's time early.
        handler.removeMessages(0);
        // extra is in seconds, e.g. 5 gives a delay of 5000 ms.
        handler.sendEmptyMessageDelayed(0, item.extra * 1000L);
    }

    @Override
    public final void onClick(View v) {
        AppXBanner.reportClick(banner, item.advId, banner.slotId);
    }
}
