/*
 * Click handler for the load-failed overlay's retry control; it only hides that overlay on the
 * BaseActivity given at construction.
 */
package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.BaseActivity;

/**
 * 加载失败页面的点击事件监听类
 */
public final class BaseActivityClickListener implements View.OnClickListener {
    /**
     * 构造函数
     * @param activity BaseActivity
     */
    public BaseActivityClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.hideLoadFailedView();
    }

    final BaseActivity activity;
}
