/*
 * Background task that writes history through DownloadManager2.saveHistory.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * Task that saves history manager data
 */
final class SaveHistoryTask extends TaskQueue {
    final DownloadManager2 manager;
    private final Context context;

    SaveHistoryTask(DownloadManager2 manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final Object compute(Object... arg) {
        // Same interned lock loadState holds while reading and pruning history.
        synchronized ("history") {
            manager.saveHistory(context);
        }
        return null;
    }

}
