/*
 * Background task that writes the manager's finishedList to the "as" file in the properties dir.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * Task that saves installed list
 */
final class SaveFinishedTask extends TaskQueue {
    final DownloadManager2 manager;
    private final Context context;

    SaveFinishedTask(DownloadManager2 manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final Object compute(Object... arg) {
        // The interned "as" literal is the lock loadState holds while reading this file, so
        // reading and writing do not overlap.
        synchronized ("as") {
            final String target = StorageUtils.getPropertiesDir(context) + "as";
            SerializeUtil.writeObject(target, manager.finishedList);
        }
        return null;
    }

}
