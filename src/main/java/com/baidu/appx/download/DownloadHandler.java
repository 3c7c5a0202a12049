/*
 * Applies task change messages to the download list: it reads the AppInfo from the message and
 * either redraws the whole list or rebinds the single row tagged with the task id.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.baidu.appx.manager.DownloadManagerView;
import com.baidu.appx.view.DownloadItemView;

/**
 * Handler that updates views of tasks in {@link DownloadManagerView}
 * 
 */
public final class DownloadHandler extends Handler {
    final DownloadManagerView view;

    public DownloadHandler(DownloadManagerView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj must be an AppInfo, otherwise the cast throws.
        final AppInfo task = (AppInfo) msg.obj;
        final ListView listView = DownloadManagerView.getListView(view);
        // Rows are tagged with the task id, so this finds the row only while it is attached to the
        // list.
        final DownloadItemView v = (DownloadItemView) listView.findViewWithTag(task.id);
        // DISPLAY, COMPLETED and INSTALLED redraw the whole list through the adapter; every other
        // state rebinds only its own row, and does nothing when that row is not found.
        if (task.state == AppState.DISPLAY
                || task.state == AppState.COMPLETED
                || task.state == AppState.INSTALLED) {
            DownloadManagerView.getAdapter(view).notifyDataSetChanged();
        } else {
            if (v != null) {
                v.bind(task);
            }
        }
    }

}
