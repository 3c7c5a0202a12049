package com.baidu.appx.download;

import android.os.Handler;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * Observer that hands each changed task to the {@link DownloadHandler} of a
 * {@link DownloadManagerView}, so rows are updated on its thread.
 */
public final class ManagerListener implements DownloadManager2.DownloadObserver {
    final DownloadManagerView view;

    public ManagerListener(DownloadManagerView view) {
        this.view = view;
    }

    @Override
    public final void onTaskChanged(AppInfo task) {
        Handler handler = DownloadManagerView.getHandler(view);
        // A task just added (DISPLAY) moves on before the handler reads it: a copy keeps the state
        // that refreshes the list.
        if (task.state == AppState.DISPLAY) {
            AppInfo added = new AppInfo();
            added.id = task.id;
            added.state = AppState.DISPLAY;
            task = added;
        }
        handler.sendMessage(handler.obtainMessage(0, task));
    }
}
