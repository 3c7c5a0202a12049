package com.baidu.appx.download;

import android.content.Context;

/**
 * Download events for one task id. filePath is downloadPath joined with a file name.
 * onError gets 6 from ErrorNotifier and 9 from CompleteNotifier.
 */
public interface TaskListener {
    public abstract void onDownloaded(Context context, String taskId, String filePath);

    public abstract void onDequeued(String taskId);
    
    public abstract void onAdded(Context context, String taskId, String filePath);

    public abstract void onCompleted(Context context, String taskId, String filePath);
    
    public abstract void onWaiting(String taskId);

    public abstract void onProgress(String taskId, float percent, long downloadSize, long totalSize, float speed, long remainingTime);

    public abstract void onStopped(Context context, String taskId);
    
    public abstract void onError(Context context, String taskId, int errorCode);
}
