package com.baidu.appx.download;

import android.graphics.Bitmap;

import com.baidu.appx.banner.ImageBannerView;

/**
 * Callback when bitmap of a ImageBannerView loaded
 */
public final class BannerBitmapCallback implements ImageLoader.ImageLoadCallback {
    final ImageBannerView banner;

    /**
     * Initialize a BannerBitmapCallback with a specified {@link ImageBannerView}.
     * 
     * @param banner
     *        The specified {@link ImageBannerView}.
     */
    public BannerBitmapCallback(ImageBannerView banner) {
        this.banner = banner;
    }
    
    @Override
    public final void onLoaded(Bitmap bitmap) {
        // A null bitmap leaves whatever image the view already shows; only a non-null result
        // replaces it.
        if (bitmap != null) {
            ImageBannerView.getImageView(banner).setImageBitmap(bitmap);
        }
    }

}
