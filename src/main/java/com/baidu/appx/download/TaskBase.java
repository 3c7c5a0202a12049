/*
 * Subclasses supply the work and its completion; the tag field follows Task.setTag and is not read
 * here.
 */
package com.baidu.appx.download;

/**
 * Work run by a {@link Task} on a pool thread: execute(args) there, then onComplete(result, task).
 */
public abstract class TaskBase {
    private String tag;

    public abstract Object execute(Object... params);

    public abstract void onComplete(Object result, Task task);

    public void setTag(String tag) {
        this.tag = tag;
    }
}
