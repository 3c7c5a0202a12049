/*
 * Runnable that calls ProgressBarView.updateView on its view, so the update can be posted to run
 * later.
 */
package com.baidu.appx.download;

import com.baidu.appx.view.ProgressBarView;

public final class ViewRunnable implements Runnable {
    final ProgressBarView view;

    public ViewRunnable(ProgressBarView view) {
        this.view = view;
    }

    @Override
    public void run() {
        ProgressBarView.updateView(view);
    }
}
