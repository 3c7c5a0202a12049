/*
 * Passes DownloadManager2 task changes to a DownloadManagerView by wrapping each task in message 0
 * for the view's handler; the message is dispatched at once on that handler's thread and posted
 * from any other thread.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
            // The copy carries only the id and DISPLAY; every other field stays at its default.
            AppInfo added = new AppInfo();
            added.id = task.id;
            added.state = AppState.DISPLAY;
            task = added;
        }
        // Tasks in other states pass the live object, so the handler sees their fields as they are
        // when it runs.
        Message msg = handler.obtainMessage(0, task);
        // The adapter reads the live lists: on the handler's own thread the rows follow a change at
        // once, before a layout pass can meet a list that has changed since.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        } else {
            handler.sendMessage(msg);
        }
    }
}
