/*
 * Click handler for the close control of the download manager view; it ends the hosting screen
 * when that screen is an Activity.
 */
package com.baidu.appx.download;

import android.app.Activity;
import android.view.View;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * An {@link View.OnClickListener} which dismiss the {@link DownloadManagerView}
 * 
 */
public final class CloseClickListener implements View.OnClickListener {
    final DownloadManagerView view;

    public CloseClickListener(DownloadManagerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        // When the view sits in a non-Activity context, the click finishes nothing.
        if (view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).finish();
        }
        if (DownloadManagerView.getCallback(view) != null) {
            DownloadManagerView.getCallback(view);
        }
    }

}
