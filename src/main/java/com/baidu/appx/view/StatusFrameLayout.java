/*
 * Base container that stacks page content with a lazily built loading overlay and an empty view
 * that asks the user to tap to refresh, all inside one inner FrameLayout. Subclasses add their
 * content with addContent and switch overlays with showLoading, hideLoading, showEmpty and
 * hideEmpty. It also turns window callbacks into simpler hooks, onAttached, onShown, onHidden and
 * onDetached, and clears finished downloads from DownloadManager2 each time the window becomes
 * visible.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.Theme;
import com.baidu.appx.download.ViewClickListener;

/**
 * 显示加载中，空界面的容器，FrameLayout. 
 * 
 */
public class StatusFrameLayout extends FrameLayout {
    
    /**
     * Holds the content and both overlays so their order can be managed with bringToFront.
     */
    private FrameLayout container;
    
    private View loadingView;
    
    private View emptyView;
    
    /**
     * When true, the empty view gets a second invisible 50dp spacer at the bottom, matching the
     * one always added at the top.
     */
    private boolean showHint = true;
    
    /**
     * 显示空界面，点击刷新网络
     */
    private OnClickListener refreshListener = new ViewClickListener(this);

    public StatusFrameLayout(Context context) {
        super(context);
        
        container = new FrameLayout(context);
        container.setBackgroundColor(Theme.Colors.colorWindowBackground);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// The subclass hook runs after the framework's own attach handling.
    	onAttached();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    	super.onWindowVisibilityChanged(visibility);
    	// VISIBLE first clears finished downloads and then calls onShown; INVISIBLE and GONE both
    	// lead to onHidden.
    	if (visibility == VISIBLE) {
    		DownloadManager2.getInstance().clearFinished(getContext());
    		onShown();
    	} else {
    		onHidden();
    	}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	onDetached();
    }
    
    protected void onAttached() {
    	
    }
    
    /**
     * 显示广告墙调用
     */
    public void onShown() {
    	
    }
    
    /**
     * 隐藏广告墙时调用
     */
    public void onHidden() {
    	
    }
    
    protected void onDetached() {
    	
    }
    
    /**
     * 添加子view
     * @param child
     */
    public final void addContent(View child) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inserting at index 0 keeps the content beneath any overlay already added, even when the
        // content is added later.
        container.addView(child, 0, params);
    }

    /**
     * 显示加载view
     */
    public final void showLoading() {
        // Built once on the first call; later calls only make it visible and raise it.
        if (loadingView == null) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Blocks focus on the overlay's children so it takes no focus while shown.
            layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            LinearLayout progressLayout = new LinearLayout(getContext());
            progressLayout.setOrientation(LinearLayout.VERTICAL);

            int padding = DensityUtil.dipToPx(getContext(), 5);
            progressLayout.setPadding(padding, padding, padding, padding);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(DrawableUtils.loadAssetDrawable(getContext(), "loading.png"));
            // 进度图标旋转动画
            RotateAnimation animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(1000);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dipToPx(getContext(), 48),
                    DensityUtil.dipToPx(getContext(), 48));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            progressLayout.addView(imageView, params);
            imageView.startAnimation(animation);

            progressLayout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(progressLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            loadingView = layout;
            LayoutParams loadingParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            loadingParams.gravity = Gravity.CENTER;
            container.addView(loadingView, loadingParams);
        }
        // A view hidden by hideLoading is made visible again here rather than rebuilt.
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Raised above the content and the empty view so the spinner is what the user sees.
        loadingView.bringToFront();
    }

    /**
     * 隐藏加载view
     */
    public final void hideLoading() {
        if (loadingView != null) {
            // Only hidden, so the view and its running animation are reused on the next
            // showLoading.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示空view,刷新按钮
     */
    public final void showEmpty() {
        // Built once: a top spacer, a weighted clickable area with image and label, and an
        // optional bottom spacer.
        if (emptyView == null) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            layout.addView(createHintView());
            RelativeLayout rootLayout = new RelativeLayout(getContext());
            LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the clickable area take all height left over by the 50dp spacers.
            rootLayoutParams.weight = 1;
            rootLayout.setLayoutParams(rootLayoutParams);
            rootLayout.setClickable(true);
            TextView labelView = new TextView(getContext());
            // The ABOVE rule for the image container refers to this id, so the image always sits
            // over the label.
            labelView.setId(10003);
            labelView.setGravity(Gravity.CENTER);
            
            labelView.setTextSize(18);
            labelView.setText(Html
                            .fromHtml("<font color=\"#666666\">网络异常，</font><font color=\"#0699f6\">点击屏幕</font><font color=\"#666666\">刷新！</font>"));
            RelativeLayout.LayoutParams emptyLabelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            emptyLabelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(labelView, emptyLabelParams);
            LinearLayout imgLayout = new LinearLayout(getContext());
            imgLayout.setGravity(Gravity.CENTER);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(DrawableUtils.loadAssetDrawable(getContext(), "none_data.png"));
            imgLayout.addView(imageView, new LinearLayout.LayoutParams(DensityUtil.dipToPx(getContext(), 103),
                    DensityUtil.dipToPx(getContext(), 80)));
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.topMargin = DensityUtil.dipToPx(getContext(), 7);
            // The container fills the space above the label and centres the 103 by 80 dp image
            // inside it.
            imageLayoutParams.addRule(RelativeLayout.ABOVE, 10003);
            rootLayout.addView(imgLayout, imageLayoutParams);
            rootLayout.setOnClickListener(refreshListener);
            layout.addView(rootLayout);
            if (showHint) {
                layout.addView(createHintView());
            }
            emptyView = layout;
            emptyView.setBackgroundColor(Color.WHITE);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // Added as GONE and made visible at the end of this same call.
            emptyView.setVisibility(View.GONE);
            container.addView(emptyView, params);
        }
        // Raised above the loading view as well, so if both are visible the empty view covers it.
        emptyView.bringToFront();
        emptyView.setVisibility(View.VISIBLE);
    }
    /**
     * 隐藏空view
     */
    public void hideEmpty() {
        if (emptyView != null) {
            // Only hides the view; OfferWallView overrides this to also reload, calling this
            // first.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * 创建占位符
     * @return
     */
    private TextView createHintView() {
        // Invisible but still 50dp tall, so it works as a spacer inside the empty view.
        TextView view = new TextView(getContext());
        view.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(
                getContext(), 50));
        view.setLayoutParams(params);
        return view;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change to FrameLayout; no layout is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}

}
