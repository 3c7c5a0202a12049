package com.baidu.appx.download;

import android.graphics.Bitmap;

import com.baidu.appx.banner.ImageTextBanner;

/**
 * Callback when bitmap of a ImageTextBanner loaded
 */
public final class CardBitmapCallback implements ImageLoader.ImageLoadCallback {
    final ImageTextBanner card;

    /**
     * Initialize a CardBitmapCallback with a specified {@link ImageTextBanner}.
     * 
     * @param card
     *        The specified {@link ImageTextBanner}.
     */
    public CardBitmapCallback(ImageTextBanner card) {
        this.card = card;
    }
    
    @Override
    public final void onLoaded(Bitmap bitmap) {
        // A null bitmap leaves whatever image the card already shows; only a non-null result
        // replaces it.
        if (bitmap != null) {
            ImageTextBanner.getImageView(card).setImageBitmap(bitmap);
        }
    }

}
