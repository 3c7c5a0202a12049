/*
 * Click handler that ends a banner's countdown for good.
 */
package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.banner.AppXBanner;

/**
 * The cancel button of the countdown overlay: stops the countdown, hides the overlay, and keeps
 * this banner from counting down again.
 */
public final class CancelClickListener implements View.OnClickListener {
    final AppXBanner banner;

    public CancelClickListener(AppXBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onClick(View v) {
        // Disabling makes BannerHandler skip any later countdown start for this banner.
        AppXBanner.disableCountdown(banner);
        AppXBanner.resetCountdown(banner);
    }
}
