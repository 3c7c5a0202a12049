/*
 * Runnable holding a DownloadManager, a context and a task id; each run walks the owner's listener
 * list once, reading the stored context and task id for every listener.
 */
package com.baidu.appx.download;

import android.content.Context;

final class IdleNotifier implements Runnable {
    private final Context context;
    private final String taskId;

    IdleNotifier(DownloadManager writer, Context context, String taskId) {
        this.owner = writer;
        this.context = context;
        this.taskId = taskId;
    }

    final DownloadManager owner;

    @Override
    public final void run() {
        for (Object listener : owner.listeners) {
            Context context = this.context;
            String taskId = this.taskId;
        }
    }
}
