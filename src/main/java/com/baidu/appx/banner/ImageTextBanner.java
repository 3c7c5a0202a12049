/*
 * Builds a banner with a small square image on the left, a scrolling two-line text block in the
 * middle and a download icon on the right, all created once from the constructor. bindItem shows a
 * placeholder and requests the remote image through a card-style bitmap callback. It then hands
 * the title and description to the TurnPageTextView and recolors the text, background and icon
 * according to the ad's theme. Scrolling of the text is scheduled by the text view's setContent
 * and halted again by onDisplay.
 */
package com.baidu.appx.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.appx.download.AdItem;
import com.baidu.appx.download.CardBitmapCallback;
import com.baidu.appx.download.Callback;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.ImageLoader;
import com.baidu.appx.view.TurnPageTextView;

/**
 * 图片+文本 banner
 */
public final class ImageTextBanner extends BannerItemView {

    private ImageView iconView;

    private ImageView imageView;

    private TurnPageTextView textView;

    private RelativeLayout textContainer;

    /**
     * Side of the left image in dp, converted with DensityUtil.dip2px.
     */
    private final float imageSize = 36.66f;

    /**
     * Light palette, used when the theme is "1": white background, black title and gray body text.
     */
    private int lightBackgroundColor = Color.parseColor("#FFFFFF");

    private int darkTextColor = Color.parseColor("#000000");

    private int grayTextColor = Color.parseColor("#A6AEB4");

    /**
     * Dark palette, used for every other theme value: near-black background with white title and
     * body text.
     */
    private int darkBackgroundColor = Color.parseColor("#1a1a1a");

    private int shallowTopColor = Color.parseColor("#FFFFFF");

    private int shallowTextColor = Color.parseColor("#FFFFFF");

    private final int imageLeftMargin = 8;

    private final int imageRightMargin = 10;

    /**
     * Applied as the right margin of the text container, giving the gap in dp between the text and
     * the download icon.
     */
    private final int iconMarginLeft = 1;

    private final int iconSize = 22;

    private final int iconMargin = 10;

    /**
     * 构造函数
     */
    public ImageTextBanner(Context context, boolean wrapContent, String slotId) {
        super(context, wrapContent, slotId);
        // Creates the child views immediately; bindItem relies on imageView, iconView and textView
        // already existing.
        measureSize();
    }

    /**
     * 获取Image引用
     */
    public static ImageView getImageView(ImageTextBanner imageTextCard) {
        return imageTextCard.imageView;
    }

    @Override
    protected final void measureSize() {
        super.measureSize();

        // 处理整个banner的layout
        this.setGravity(Gravity.CENTER_VERTICAL);

        // 处理bitmap的layout
        ImageView tempImageView = new ImageView(this.getContext());
        RelativeLayout.LayoutParams imageLayoutParams =
                new RelativeLayout.LayoutParams(DensityUtil.dip2px(this.getContext(),
                        imageSize), DensityUtil.dip2px(this.getContext(), imageSize));
        imageLayoutParams.leftMargin = DensityUtil.dip2px(this.getContext(), imageLeftMargin);
        imageLayoutParams.rightMargin = DensityUtil.dip2px(this.getContext(), imageRightMargin);
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tempImageView.setLayoutParams(imageLayoutParams);
        // Sibling ids let the text container position itself between the image and the icon; 10004
        // is read back through getId when the container's rules are set.
        tempImageView.setId(10004);
        tempImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView = tempImageView;
        this.addView(imageView);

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
        // The text container's LEFT_OF rule uses the literal 10006, so this id and that rule must
        // change together.
        tempIconView.setId(10006);
        iconView = tempIconView;

        Drawable drawable = DrawableUtils.loadAssetDrawable(this.getContext(), "dark_download.png");
        iconView.setImageDrawable(drawable);

        this.addView(iconView);

        // 处理textView的layout
        RelativeLayout tempTextContainer = new RelativeLayout(this.getContext());
        tempTextContainer.setGravity(Gravity.CENTER_VERTICAL);

        TurnPageTextView tTextView = new TurnPageTextView(this.getContext());

        RelativeLayout.LayoutParams textLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        tTextView.setLayoutParams(textLayoutParams);
        tTextView.setGravity(Gravity.CENTER_VERTICAL);

        textView = tTextView;

        // The constructor has already created a scroll handler; stopping here discards it, so
        // nothing scrolls until setContent builds a new one.
        textView.stop();
        tempTextContainer.addView(textView);

        RelativeLayout.LayoutParams textContainerLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // RIGHT_OF and LEFT_OF together squeeze the MATCH_PARENT width into the space between the
        // image and the icon.
        textContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        textContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, 10006);
        textContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textContainerLayoutParams.rightMargin = DensityUtil.dip2px(this.getContext(), iconMarginLeft);
        tempTextContainer.setLayoutParams(textContainerLayoutParams);
        tempTextContainer.setGravity(Gravity.CENTER_VERTICAL);

        textContainer = tempTextContainer;
        this.addView(textContainer);
    }

    /**
     * 显示一个banner广告条目
     * @param adElement 广告数据
     * @param callback 回调函数
     */
    @Override
    public final void bindItem(AdItem adElement, Callback callback) {
        String imageUrl = adElement.image;

        // The placeholder replaces whatever a previous ad left and stays until the loader delivers
        // the real image.
        Drawable drawable = DrawableUtils.loadAssetDrawable(this.getContext(), "default_image_text_banner.png");
        imageView.setImageDrawable(drawable);

        if (imageUrl != null) {
            ImageLoader.getInstance().loadImage(imageUrl, new CardBitmapCallback(this));
        }

        String title = adElement.title;
        if (title != null) {
            // A null title or description is skipped, so a reused banner keeps showing the
            // previous ad's value for that field.
            textView.setTitle(title);
        }

        String desc = adElement.desc;
        if (desc != null) {
            // Requests a new measure pass, which is where TurnPageTextView splits the description
            // into lines for its width; setContent then resets scrolling and schedules the first
            // page turn five seconds later.
            textView.requestLayout();
            textView.setContent(desc);
        }

        // Comparing on the literal keeps a null theme from throwing; any value other than "1",
        // null included, takes the dark branch.
        if ("1".equals(adElement.theme)) {
            // 浅色版本
            textView.setTitleColor(darkTextColor);
            textView.setTextColor(grayTextColor);
            this.setBackgroundColor(lightBackgroundColor);

            Drawable drawableDark = DrawableUtils.loadAssetDrawable(this.getContext(), "dark_download.png");
            iconView.setImageDrawable(drawableDark);
        } else {
            // 深色版本
            textView.setTitleColor(shallowTopColor);
            textView.setTextColor(shallowTextColor);
            this.setBackgroundColor(darkBackgroundColor);

            Drawable drawableShallow =
                    DrawableUtils.loadAssetDrawable(this.getContext(), "shallow_download.png");
            iconView.setImageDrawable(drawableShallow);
        }

        // 加载完成，可以显示
        callback.onComplete();
    }

    @Override
    public final void onDisplay() {
        // Once the banner is displayed, page-turn scrolling is halted by discarding the text
        // view's handler.
        textView.stop();
    }
}
