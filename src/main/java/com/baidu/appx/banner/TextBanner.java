/*
 * Builds a text-only banner: a scrolling TurnPageTextView fills the width to the left of a
 * download icon, and both are built once from the constructor. bindItem copies the title and
 * description into the text view, and setContent restarts its scrolling. It then sets the text
 * colors, background and icon for the ad's theme and reports completion to the caller. onDisplay
 * halts the scrolling again.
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
import com.baidu.appx.download.Callback;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.view.TurnPageTextView;

/**
 * Banner广告主块
 * 
 */
public final class TextBanner extends BannerItemView {

    private ImageView iconView;

    private TurnPageTextView textView;

    private RelativeLayout textContainer;

    private final float textHeight = 36.66f;

    private int lightBackgroundColor = Color.parseColor("#FFFFFF");

    private int darkTextColor = Color.parseColor("#000000");

    private int grayTextColor = Color.parseColor("#A6AEB4");

    private int darkBackgroundColor = Color.parseColor("#1a1a1a");

    private int shallowTopColor = Color.parseColor("#FFFFFF");

    private int shallowTextColor = Color.parseColor("#FFFFFF");

    private final int paddingTop = 8;

    private final int paddingBottom = 10;

    /**
     * Right margin of the text container in dp, the gap between the text and the icon.
     */
    private final int padding = 1;

    private final int iconMarginLeft = 10;

    private final int iconSize = 22;

    private final int iconMargin = 10;

    /**
     * 构造函数
     */
    public TextBanner(Context context, boolean wrapContent, String slotId) {
        super(context, wrapContent, slotId);
        measureSize();
    }

    @Override
    protected final void measureSize() {
        super.measureSize();

        // 处理整个banner的layout
        this.setGravity(Gravity.CENTER_VERTICAL);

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
        // The id 10006 is what the text container's LEFT_OF rule refers to, so the two must stay
        // equal.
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

        // 默认停止显示
        textView.stop();
        tempTextContainer.addView(textView);

        RelativeLayout.LayoutParams textContainerLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // With no image on the left, the container spans from its 10 dp left margin up to the
        // icon, leaving a 1 dp gap before it.
        textContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, 10006);
        textContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textContainerLayoutParams.rightMargin = DensityUtil.dip2px(this.getContext(), padding);
        textContainerLayoutParams.leftMargin = DensityUtil.dip2px(this.getContext(),
                iconMargin);
        tempTextContainer.setLayoutParams(textContainerLayoutParams);
        tempTextContainer.setGravity(Gravity.CENTER_VERTICAL);

        textContainer = tempTextContainer;
        // The inherited TextView text is emptied; onDraw paints only the title and the split
        // lines, never the TextView's own text.
        textView.setText("");
        this.addView(textContainer);
    }

    /**
     * 显示一个banner广告条目
     * @param adElement 广告数据
     * @param callback 回调函数
     */
    @Override
    public final void bindItem(AdItem adElement, Callback callback) {
        String title = adElement.title;
        // As in the image-and-text banner, a null title or description leaves the previous value
        // in place.
        if (title != null) {
            textView.setTitle(title);
        }

        String desc = adElement.desc;
        if (desc != null) {
            // Forces a new measure pass so that onMeasure re-splits the description into lines at
            // the view's width.
            textView.requestLayout();
            textView.setContent(desc);
        }

        // The null-safe check sends "1" to the light palette with the dark icon, and anything else
        // to the dark palette with the light icon.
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
        // Cancels pending scroll messages and drops the handler; a later setContent creates a new
        // one.
        textView.stop();
    }
}
