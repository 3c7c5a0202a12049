package com.baidu.appx.download;

import android.content.Context;

import java.util.Iterator;

/**
 * Calls onAdded on every listener. The path joins downloadPath and payload with no separator,
 * e.g. "/sdcard/dl/" + "a.apk"; a null downloadPath becomes the text "null".
 */
final class ResultNotifier implements Runnable {
    private final String payload;
    private final Context context;
    private final String taskId;

    ResultNotifier(DownloadManager writer, Context context, String taskId, String payload) {
        this.owner = writer;
        this.context = context;
        this.taskId = taskId;
        this.payload = payload;
    }

    final DownloadManager owner;

    @Override
    public final void run() {
        for (Iterator iterator = owner.listeners.iterator(); iterator.hasNext();) {
            TaskListener listener = (TaskListener) iterator.next();
            listener.onAdded(context, taskId, new StringBuilder(String.valueOf(owner.downloadPath)).append(payload).toString());
        }
    }
}
