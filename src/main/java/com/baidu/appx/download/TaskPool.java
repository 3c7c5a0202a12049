/*
 * Process-wide singleton that starts tasks on a cached pool of daemon threads and maps each tag to
 * its latest task. Daemon threads do not keep the JVM alive, and every method locks the pool.
 */
package com.baidu.appx.download;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Threads for every {@link TaskQueue}; the tasks they run are kept by tag until they finish.
 */
public final class TaskPool {
    private static final TaskPool instance = new TaskPool();
    private final HashMap<String, Task> tasks = new HashMap<String, Task>();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TaskPool");
            t.setDaemon(true);
            return t;
        }
    });

    public static TaskPool getInstance() {
        return instance;
    }

    public synchronized Task find(String tag) {
        return tasks.get(tag);
    }

    /**
     * Starts base.execute(args) on a pool thread and returns its task.
     */
    public synchronized Task create(String tag, TaskBase base, TaskHost host, Object... args) {
        Task task = new Task(tag, base, host, args);
        // The entry is put before the task starts, and the task's own remove waits for this lock,
        // so it can never run before the put. A second create under the same tag replaces the
        // entry while the earlier task keeps running.
        tasks.put(tag, task);
        executor.execute(task);
        return task;
    }

    /**
     * Drops the entry whatever task it holds; the task itself is not cancelled.
     */
    public synchronized void remove(String tag) {
        tasks.remove(tag);
    }

    synchronized void remove(String tag, Task task) {
        if (tasks.get(tag) == task) {
            tasks.remove(tag);
        }
    }
}
