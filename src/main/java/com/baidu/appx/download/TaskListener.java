package com.baidu.appx.download;

import android.content.Context;

/**
 * Download events for one task id. filePath is downloadPath joined with a file name.
 * onStateChanged gets 6 from ErrorNotifier and 9 from CompleteNotifier.
 */
public interface TaskListener {
    public abstract void onDownloaded(Context context, String taskId, String filePath);

    public abstract void onFailure(String taskId);
    
    public abstract void onInstall(Context context, String taskId, String filePath);

    public abstract void onOpen(Context context, String taskId, String pkgName);
    
    public abstract void onPause(String taskId);

    public abstract void onProgress(String taskId, float percent, long downloadSize, long totalSize, float speed, long remainingTime);

    public abstract void onStart(Context context, String taskId);
    
    public abstract void onStateChanged(Context context, String taskId, int state);
}
