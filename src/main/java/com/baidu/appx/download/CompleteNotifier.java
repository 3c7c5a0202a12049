package com.baidu.appx.download;

import android.content.Context;

import java.util.Iterator;

/**
 * Passes error code 9 for one task id to onError of every listener in the owner's list, on
 * whichever thread runs it.
 */
final class CompleteNotifier implements Runnable {
    private final Context context;
    private final String taskId;

    CompleteNotifier(DownloadManager writer, Context context, String taskId) {
        this.owner = writer;
        this.context = context;
        this.taskId = taskId;
    }

    final DownloadManager owner;

    @Override
    public final void run() {
        for (Iterator iterator = owner.listeners.iterator(); iterator.hasNext();) {
            TaskListener listener = (TaskListener) iterator.next();
            listener.onError(context, taskId, 9);
        }
    }
}
