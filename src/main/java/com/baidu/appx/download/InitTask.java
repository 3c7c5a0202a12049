package com.baidu.appx.download;

import android.content.Context;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * Task that initialize {@link DownloadManagerView}
 * 
 */
public final class InitTask extends TaskQueue {
    private final Context context;
    final DownloadManagerView view;

    public InitTask(DownloadManagerView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public final Object compute(Object... arg) {
        ServiceManager.getKeyService().init(context);
        return null;
    }

    @Override
    public final void onUpdate(Object data, String tag) {
        // The view refreshes before the base handling runs; data and tag are not used here.
        DownloadManagerView.refresh(view);
        super.onUpdate(data, tag);
    }
}
