/*
 * Draws a horizontal progress bar from two stacked ImageViews: a full-size background and a
 * foreground whose width is set to the filled fraction of the measured width. setProgress clamps
 * the value into 0..maxProgress and relayouts the foreground, directly on the thread that created
 * the view or, from any other thread, by posting a ViewRunnable to the hosting Activity's UI
 * thread. updateView exposes that relayout to code outside the class, and onMeasure reruns it
 * whenever the available width changes.
 */
package com.baidu.appx.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.appx.download.ViewRunnable;

/**
 * 进度条控件
 * 
 */
public final class ProgressBarView extends FrameLayout {
    
    private ImageView progressBackground;
    
    private ImageView progressForeground;

    private float progress;

    private int maxProgress = 100;

    /**
     * Recorded once in the constructor and compared in refreshProgress to decide whether the
     * layout can be changed on the calling thread.
     */
    private long ownerThreadId;
    
    /**
     * Last measured width in pixels; it is 0 before the first measure, and then the foreground
     * stays hidden.
     */
    private int width;

    public ProgressBarView(Context context) {
        super(context);
        this.ownerThreadId = Thread.currentThread().getId(); // 记录创建控件的线程
        this.progressForeground = new ImageView(context); // 进度条前景
        // The foreground starts hidden and is shown only once its filled width exceeds 10 pixels.
        progressForeground.setVisibility(View.INVISIBLE);
        this.progressBackground = new ImageView(context); // 进度条背景
        progressBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(progressBackground, layoutParams);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(progressForeground, params);
    }

    /**
     * Overridden so the drawable goes into the stretched background ImageView instead of becoming
     * the frame's own background.
     */
    @Override
    public final void setBackgroundDrawable(Drawable d) { // 设置进度条背景
        progressBackground.setImageDrawable(d);
    }

    /**
     * 
     * 设置进度条显示内容，图片，颜色等等
     * 
     * @param d
     *        指定图片
     */
    public final void setProgressDrawable(Drawable d) { // 设置进度显示内容
        progressForeground.setImageDrawable(d);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The foreground width is recomputed only when the measured width differs from the stored
        // one.
        if (width == 0 || width != MeasureSpec.getSize(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            layoutProgress();
        }
    }

    /**
     * 重置最大进度
     */
    public final void resetMax() {
        maxProgress = 100;
    }

    /**
     * Out-of-range values are clamped, e.g. 120 becomes 100 and -5 becomes 0 with the default max.
     */
    synchronized public final void setProgress(float progress) {
        if (progress < 0) {
            this.progress = 0;
        }
        else if (progress > maxProgress) {
            this.progress = maxProgress;
        }
        else {
            this.progress = progress;
        }

        refreshProgress();
    }

    synchronized private void refreshProgress() {
        if (ownerThreadId == Thread.currentThread().getId()) {
            layoutProgress();
        } else {
            // The context is cast to Activity to reach runOnUiThread, and the runnable is given
            // this view.
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new ViewRunnable(this));
        }
    }
    
    public static void updateView(ProgressBarView target) {
		target.layoutProgress();
	}
    
    /**
     * 重置layout进行显示
     */
    private void layoutProgress() {
        // Example: width 300 px and progress 50 give 0.5, so the foreground is 150 px wide;
        // progress 3 gives 9 px, not above 10, so the foreground is hidden.
        float widthFraction = progress / maxProgress;
        if (width * widthFraction > 10 && width != 0) {
            LayoutParams layoutParams = new LayoutParams((int) (widthFraction * width),
                    LayoutParams.MATCH_PARENT);
            // Visibility is only set when it differs, sparing a redundant call on every progress
            // update.
            if (progressForeground.getVisibility() != View.VISIBLE) {
                progressForeground.setVisibility(View.VISIBLE);
            }
            progressForeground.setLayoutParams(layoutParams);
        } else {
            if (progressForeground.getVisibility() == View.VISIBLE) {
                progressForeground.setVisibility(View.INVISIBLE);
            }
        }
    }
}
