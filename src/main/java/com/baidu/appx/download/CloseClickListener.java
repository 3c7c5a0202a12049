package com.baidu.appx.download;

import android.app.Activity;
import android.view.View;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * An {@link View.OnClickListener} which dismiss the {@link DownloadManagerView}
 * 
 */
public final class CloseClickListener implements View.OnClickListener {
    final DownloadManagerView adapter;

    public CloseClickListener(DownloadManagerView adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        // Only an Activity context gets finished; with any other context this listener leaves the
        // view in place.
        if (adapter.getContext() instanceof Activity) {
            ((Activity) adapter.getContext()).finish();
        }
        if (DownloadManagerView.getCallback(adapter) != null) {
            DownloadManagerView.getCallback(adapter);
        }
    }

}
