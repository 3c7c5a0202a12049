/*
 * Runs a banner's countdown on the handler's thread by passing messages 0 and 1 to AppXBanner's
 * static helpers; ItemCallback sends message 0 once an item's display time ends.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;

import com.baidu.appx.banner.AppXBanner;

/**
 * Countdown messages of an {@link AppXBanner}: 0 when the shown item's time is up, 1 for each
 * second of the countdown to its download.
 */
public final class BannerHandler extends Handler {
    final AppXBanner banner;

    public BannerHandler(AppXBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // No countdown once the user cancelled one, nor without a network for the download.
                if (AppXBanner.isCountdownEnabled(banner) && AppXBanner.isNetworkAvailable(banner)) {
                    AppXBanner.tickCountdown(banner);
                }
                break;
            case 1:
                // Case 1 ticks with no checks; the enabled and network checks apply only when case
                // 0 starts a countdown.
                AppXBanner.tickCountdown(banner);
                break;
            default:
                break;
        }
    }
}
