/*
 * run records the pool thread under the task's lock and calls base.execute only if cancel has not
 * come first. Afterwards it always clears that record, removes itself from TaskPool and calls
 * onComplete. After an exception or an early cancel, the result passed on is null.
 */
package com.baidu.appx.download;

/**
 * One run of a {@link TaskBase} on a pool thread. cancel() interrupts the run; onComplete is
 * still called, so the host frees the task's slot.
 */
public final class Task implements Runnable {
    private final TaskBase base;
    private final TaskHost host;
    private final Object[] args;
    private String tag;
    private volatile boolean cancelled;
    /**
     * Set only while run is active and read under the task's lock, so cancel interrupts this run
     * and never a later task on the same pool thread.
     */
    private volatile Thread thread;
    /* 最近一次由sendToTask投递给任务的数据 */
    volatile Object message;

    Task(String tag, TaskBase base, TaskHost host, Object... args) {
        this.tag = tag;
        this.base = base;
        this.host = host;
        this.args = args;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
        base.setTag(tag);
    }

    public void deliver(Object obj) {
        // Overwrites any earlier value; only the latest is kept.
        this.message = obj;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        Object result = null;
        synchronized (this) {
            thread = Thread.currentThread();
        }
        try {
            if (!cancelled) {
                result = base.execute(args);
            }
        } catch (Exception e) {
            Logger.error(this, e, tag);
        } finally {
            synchronized (this) {
                thread = null;
            }
            // Clears an interrupt from cancel() so it does not reach the pool thread's next task.
            Thread.interrupted();
            // Removes the pool entry only if the tag still maps to this task, so a newer task
            // created under the same tag stays.
            TaskPool.getInstance().remove(tag, this);
            // The host registers the task under its own lock after create() returns; taking that
            // lock here makes sure it has done so before the task completes.
            synchronized (host) {
            }
            base.onComplete(result, this);
        }
    }
}
