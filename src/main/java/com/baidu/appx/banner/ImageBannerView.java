/*
 * Builds a full-width image banner and fills it with one ad. Sizing happens once, from the
 * constructor. The banner takes the shorter screen side as its width and a fixed 0.15625 ratio of
 * that as its height, then stacks a stretched ad image and a small download icon at its right
 * edge. bindItem later shows a bundled placeholder, asks the shared ImageLoader for the ad's image
 * with a callback bound to this view, and reports completion to the caller.
 */
package com.baidu.appx.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.appx.download.AdItem;
import com.baidu.appx.download.BannerBitmapCallback;
import com.baidu.appx.download.Callback;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.ImageLoader;

/**
 * 图片广告
 * 
 */
public final class ImageBannerView extends BannerItemView {

    private ImageView iconView;

    private ImageView imageView;

    /**
     * Icon size and right margin are in dp and go through DensityUtil.dip2px before they are used
     * as pixel sizes.
     */
    private final int iconSize = 22;

    private final int iconMargin = 10;

    /**
     * 构造函数
     */
    public ImageBannerView(Context context, boolean wrapContent, String slotId) {
        super(context, wrapContent, slotId);
        // Builds the child views right after the superclass constructor, so the inherited
        // windowManager and the context must be usable by then; calling measureSize a second time
        // would add a second image and icon.
        measureSize();
    }

    /**
     * 获取Image引用
     */
    public static ImageView getImageView(ImageBannerView imageBannerView) {
        return imageBannerView.imageView;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected final void measureSize() {
        super.measureSize();

        // measure the size of bannerView
        int widthOfContainer = windowManager.getDefaultDisplay().getWidth();
        int heightOfContainer = windowManager.getDefaultDisplay().getHeight();
        // The shorter display side is used, so the banner width is the same in portrait and
        // landscape; on a 1080 x 1920 screen the width is 1080 and the height is (int)(1080 *
        // 0.15625) = 168 px, a 32:5 shape.
        int widthOfWindow =
                (widthOfContainer < heightOfContainer ? widthOfContainer : heightOfContainer);

        itemWidth = widthOfWindow;
        itemHeight = (int) (itemWidth * 0.15625f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.setLayoutParams(layoutParams);

        // 处理整个banner的layout
        this.setGravity(Gravity.CENTER_VERTICAL);

        // 处理bitmap的layout
        ImageView tempImageView = new ImageView(this.getContext());
        RelativeLayout.LayoutParams imageLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tempImageView.setLayoutParams(imageLayoutParams);
        // FIT_XY stretches the ad image to fill the whole banner without keeping its aspect ratio.
        tempImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView = tempImageView;
        addView(imageView);

        // 处理下载icon的layout
        ImageView tempIconView = new ImageView(this.getContext());
        RelativeLayout.LayoutParams iconLayoutParams =
                new RelativeLayout.LayoutParams(DensityUtil.dip2px(this.getContext(),
                        iconSize), DensityUtil.dip2px(this.getContext(), iconSize));
        iconLayoutParams.rightMargin = DensityUtil.dip2px(this.getContext(), iconMargin);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tempIconView.setLayoutParams(iconLayoutParams);
        tempIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView = tempIconView;

        Drawable drawable = DrawableUtils.loadAssetDrawable(this.getContext(), "shallow_download.png");
        iconView.setImageDrawable(drawable);

        // Added after the image, so the icon is drawn above it at the right edge, vertically
        // centered.
        addView(iconView);
    }

    /**
     * 显示一个banner广告条目
     * @param adElement 广告数据
     * @param callback 回调函数
     */
    @Override
    public final void bindItem(AdItem adElement, Callback callback) {
        String imageUrl = adElement.image;

        // The bundled placeholder is set first so a previous ad's image does not stay visible;
        // with a null image URL it is all that is shown.
        Drawable drawable = DrawableUtils.loadAssetDrawable(this.getContext(), "default_image_banner.png");
        imageView.setImageDrawable(drawable);

        // The loader gets a callback bound to this banner rather than to the image view;
        // onComplete below runs as soon as loadImage returns, without checking whether the image
        // has arrived, and it also runs when there is no URL.
        if (imageUrl != null) {
            // 加载图片
            ImageLoader.getInstance().loadImage(imageUrl, new BannerBitmapCallback(this));
        }

        // 加载完成，可以显示
        callback.onComplete();
    }
}
