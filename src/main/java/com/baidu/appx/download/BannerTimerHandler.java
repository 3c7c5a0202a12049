package com.baidu.appx.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.appx.banner.BaseBanner;

/**
 * A simple timer for banner advance
 */
public final class BannerTimerHandler extends Handler {
    final BaseBanner banner;

    /**
     * Initialize a BannerTimerHandler with a specified {@link BaseBanner} instance
     * 
     * @param banner
     *        The specified {@link BaseBanner} instance
     * @param looper
     *        The Looper of the Handler
     */
    public BannerTimerHandler(BaseBanner banner, Looper looper) {
        super(looper);
        this.banner = banner;
    }

    /*
     * (non Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            // 1001: advance the banner and schedule the next advance
            case 1001:
                banner.advance();
                // switchInterval is read at every tick, so a changed interval takes effect from
                // the next advance.
                BaseBanner.getHandler(banner).sendEmptyMessageDelayed(1001, banner.switchInterval);
                break;
            default:
                break;
        }
    }

}
