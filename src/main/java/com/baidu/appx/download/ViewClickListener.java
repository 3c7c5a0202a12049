/*
 * Click handler that hides a StatusFrameLayout's empty state, whichever view was clicked.
 */
package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.view.StatusFrameLayout;

public final class ViewClickListener implements View.OnClickListener {

    final StatusFrameLayout view;

    public ViewClickListener(StatusFrameLayout view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.hideEmpty();
    }

}
