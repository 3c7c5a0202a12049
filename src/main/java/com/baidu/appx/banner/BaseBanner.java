/*
 * Base for banners that rotate content in a two-child ViewSwitcher, timed by message 1001 on a
 * main-looper handler. switchNow queues a switch at once and scheduleSwitchDelayed queues one
 * after switchInterval milliseconds, and both skip when one is already pending, so at most one
 * switch message is queued. When the window becomes visible a switch is triggered, and when it is
 * hidden the pending switch is removed. Subclasses implement advance to step to their next item.
 */
package com.baidu.appx.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.baidu.appx.download.BannerTimerHandler;

public abstract class BaseBanner extends FrameLayout {

    public ViewSwitcher switcher;
    /**
     * Delay in milliseconds used by scheduleSwitchDelayed.
     */
    public long switchInterval = 20 * 1000;
    private Handler handler;
    private boolean attached = false;

    public BaseBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new BannerTimerHandler(this, Looper.getMainLooper());
        switcher = new ViewSwitcher(context);
        // 两个空条目, 之后由显示的条目逐个替换
        switcher.addView(new BannerItemView(context, false, null));
        switcher.addView(new BannerItemView(context, false, null));
        addView(switcher);
        // Calls the superclass attach hook directly and marks the view attached, then hides it;
        // the first visible window event shows the view again.
        super.onAttachedToWindow();
        attached = true;
        setVisibility(View.GONE);
    }

    public static Handler getHandler(BaseBanner banner) {
        return banner.handler;
    }

    public abstract void advance();

    private void switchNow() {
        // 1001: 切换消息
        if (!handler.hasMessages(1001)) {
            handler.sendEmptyMessage(1001);
        }
    }

    public final void scheduleSwitchDelayed() {
        if (!handler.hasMessages(1001)) {
            handler.sendEmptyMessageDelayed(1001, switchInterval);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // The first visible event after construction makes the view visible and switches only
            // if it was hidden; every later visible event switches directly.
            if (attached) {
                attached = false;
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                    switchNow();
                }
            } else {
                switchNow();
            }
        } else {
            handler.removeMessages(1001);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

}
