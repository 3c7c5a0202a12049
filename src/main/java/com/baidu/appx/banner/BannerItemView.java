/*
 * Base view for one banner item: subclasses receive their AdItem through bindItem and size
 * themselves with measureSize. The base bindItem and onDisplay do nothing, which lets plain
 * instances serve as the empty placeholders that BaseBanner puts into its switcher.
 */
package com.baidu.appx.banner;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.appx.download.AdItem;
import com.baidu.appx.download.Callback;

/**
 * banner条目
 * 
 */
public class BannerItemView extends RelativeLayout {
    protected String slotId; // 广告位ID
    protected boolean wrapContent = false;
    protected int itemWidth;
    protected int itemHeight;
    protected WindowManager windowManager;

    public BannerItemView(Context context, boolean wrapContent, String slotId) {
        super(context);
        this.wrapContent = wrapContent;
        this.slotId = slotId;
    }

    /**
     * 测量条目大小
     */
    protected void measureSize() {
        // Width is the full screen width, or the shorter screen side when wrapContent; height is
        // always 0.15625 of the shorter side. For a 1280x720 screen: width 1280, or 720 with
        // wrapContent, and height 112.
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight();
        if (w < h) {
            h = w;
        }
        if (wrapContent) {
            itemWidth = h;
        } else {
            itemWidth = w;
        }
        itemHeight = (int) (h * 0.15625F);
        setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemHeight));
    }

    /**
     * 此子类完成其它控件的加载
     * 
     * @param item 条目数据
     * @param callback 条目回调
     */
    public void bindItem(AdItem item, Callback callback) {
    }

    public void onDisplay() {
    }
}
