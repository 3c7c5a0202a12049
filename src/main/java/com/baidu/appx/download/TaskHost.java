/*
 * One method, through which the host records a task it has started.
 */
package com.baidu.appx.download;

/**
 * Owner of the tasks TaskPool creates; it keeps them as running under its own lock.
 */
public interface TaskHost {
    void addRunningTask(Task task);
}
