/*
 * Runs compute jobs keyed by string tags, with a cap on how many run at once, and queues the rest.
 * submit goes through executeTask, which either asks TaskPool for a Task bound to a new TaskRecord
 * or, at capacity, appends the record to the waiting list. When a job ends, TaskRecord.onComplete
 * frees its slot, posts the result to the handler thread for onUpdate, and starts the oldest
 * waiting record. The running, waiting and delayed collections each have their own tag-string
 * lock, while executeTask and the public checks hold the queue's monitor.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class TaskQueue implements TaskHost {
    private final int messageCode = 1;
    private final int completeCode = 2;
    /**
     * These three strings are lock objects for the waiting, delayed and running collections. The
     * constructor rebuilds each one per instance, so two queues never share a lock.
     */
    private String waitingTag = "";
    private String postTag = "";
    private String runningTag = "";
    private ConcurrentLinkedQueue<Task> runningTasks;
    private LinkedList<TaskRecord> waitingTasks;
    private ConcurrentLinkedQueue<DelayedTask> delayedTasks;
    private Handler handler;
    /**
     * When false, work that arrives at capacity is not stored, and a completion calls onIdle
     * instead of dequeuing.
     */
    private boolean acceptingQueue = true;
    private int maxConcurrent;

    final class TaskHandler extends Handler {

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Runs on the handler's Looper thread, so onMessage and onUpdate are called there
            // rather than on the worker.
            if (message.what == messageCode) {
                TaskQueue.this.onMessage((Object[]) message.obj);
            } else if (message.what == completeCode) {
                TaskRecord record = (TaskRecord) message.obj;
                // onUpdate fires only while the record is active, and a delayed job is then ticked
                // so it can decide whether to repost.
                if (record.isActive()) {
                    TaskQueue.this.onUpdate(record.getResult(), record.getTag());
                }
                if (record.delayedTask != null) {
                    record.delayedTask.tick();
                }
            }
        }
    }

    public TaskQueue(int jobCount) {
        this.maxConcurrent = jobCount;
        waitingTag = new StringBuilder(String.valueOf(String.valueOf(hashCode()))).append("WAITING").toString();
        postTag = new StringBuilder(String.valueOf(String.valueOf(hashCode()))).append("_POST").toString();
        runningTag = new StringBuilder(String.valueOf(String.valueOf(hashCode()))).append("_RUNNING").toString();
        // new Handler() binds to the constructing thread's Looper, so the queue must be built on a
        // thread that has one.
        handler = new TaskHandler();
        this.runningTasks = new ConcurrentLinkedQueue<>();
        this.waitingTasks = new LinkedList<>();
        this.delayedTasks = new ConcurrentLinkedQueue<>();
    }

    public TaskQueue() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Affects only later executeTask calls; jobs already running beyond two keep running.
     */
    public final synchronized void restrictConcurrency() {
        this.maxConcurrent = 2;
    }

    /**
     * Every path that completes returns the tag, which is the record's hash code when tag is null.
     * Under capacity, a background request with a tag already running or pooled is dropped with
     * only a log line, while a foreground request skips that check. At capacity, the record is
     * queued for onComplete to start later.
     */
    private synchronized String executeTask(String tag, boolean foreground, DelayedTask delayedTask, Object... args) {
        String taskTag;
        onBeforeExecute();
        TaskRecord record = new TaskRecord();
        if (tag == null) {
            taskTag = String.valueOf(record.hashCode());
        } else {
            taskTag = tag;
        }
        record.delayedTask = delayedTask;
        record.foreground = foreground;
        record.tag = taskTag;
        boolean notRunning;
        try {
            // At capacity, onQueued is called even when queueing is off and nothing waits, and the return
            // value is the same either way.
            if (this.runningTasks.size() < this.maxConcurrent) {
                if (!foreground) {
                    if (findRunning(taskTag) == null) {
                        notRunning = true;
                    } else {
                        notRunning = false;
                    }
                    // The duplicate check covers running tasks and TaskPool only, so a waiting
                    // record with the same tag does not block a new one.
                    if (notRunning && TaskPool.getInstance().find(taskTag) == null) {
                        Task task = TaskPool.getInstance().create(taskTag, record, this, args);
                        // create() returning null is reported through onQueued as well.
                        if (task != null) {
                            task.setTag(taskTag);
                            this.runningTasks.add(task);
                            return taskTag;
                        }
                        onQueued(taskTag, args);
                        return taskTag;
                    } else {
                        Logger.debug(this, "isTaskThread" + notRunning + " isWaitingTask:false");
                    }
                } else {
                    Task task = TaskPool.getInstance().create(taskTag, record, this, args);
                    if (task != null) {
                        task.setTag(taskTag);
                        this.runningTasks.add(task);
                        return taskTag;
                    }
                    onQueued(taskTag, args);
                    return taskTag;
                }
            } else {
                if (this.acceptingQueue) {
                    // Arguments are kept on the record only for queued work, because onComplete
                    // replays them through executeTask.
                    record.args = args;
                    synchronized (this.waitingTag) {
                        this.waitingTasks.add(record);
                    }
                }
                onQueued(taskTag, args);
                return taskTag;
            }
        } catch (Exception e) {
            Logger.error(this, e, new Object[0]);
        }
        return taskTag;
    }

    public final synchronized boolean hasTask(String tag) {
        // Checks the running tasks, TaskPool, delayed tasks and waiting list, in that order.
        return findRunning(tag) != null || TaskPool.getInstance().find(tag) != null || findDelayed(tag) != null || isWaiting(tag);
    }

    /**
     * Delivers only to a running task; a tag that is queued, pooled or delayed gives false.
     */
    public final synchronized boolean sendToTask(String tag, Object obj) {
        boolean delivered = false;
        synchronized (this) {
            Task task = findRunning(tag);
            if (task != null) {
                task.deliver(obj);
                delivered = true;
            }
        }
        return delivered;
    }

    public final boolean isWaiting(String tag) {
        boolean found = false;
        synchronized (this.waitingTag) {
            if (tag != null) {
                Iterator<TaskRecord> it = this.waitingTasks.iterator();
                while (true) {
                    if (it.hasNext()) {
                        TaskRecord next = it.next();
                        if (next.getTag() != null && next.getTag().equals(tag)) {
                            found = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return found;
    }

    public final String submit(String tag, boolean foreground, Object... args) {
        return executeTask(tag, foreground, null, args);
    }

    /**
     * Foreground with a generated tag, so each call starts a separate job without a duplicate
     * check.
     */
    public final String submitDefault(Object... args) {
        return submit(null, true, args);
    }

    public final String submitEmpty() {
        return submit(null, true, new Object[0]);
    }

    /**
     * Returns the first delayed task whose tag matches, or null; entries with a null tag never
     * match.
     */
    private DelayedTask findDelayed(String tag) {
        DelayedTask delayedTask;
        synchronized (this.postTag) {
            Iterator<DelayedTask> it = this.delayedTasks.iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }
                delayedTask = it.next();
            } while (delayedTask.tag == null || !delayedTask.tag.equals(tag));
        }
        return delayedTask;
    }

    /**
     * Posted with zero delay and then registered. When it runs, it goes through executeTask with
     * itself attached, and the handler calls tick after each completion.
     */
    public final void scheduleDelayed(String tag, Object... args) {
        DelayedTask delayedTask = new DelayedTask(tag, args);
        delayedTask.resetInterval();
        this.handler.postDelayed(delayedTask, 0);
        synchronized (this.postTag) {
            this.delayedTasks.add(delayedTask);
        }
    }

    public final void dispatchMessage(Object... args) {
        Message msg = this.handler.obtainMessage();
        msg.what = messageCode;
        msg.obj = args;
        msg.sendToTarget();
    }

    /**
     * Cancels running and delayed work for each tag; waiting records stay, and removeWaiting is
     * the way to drop them.
     */
    public final void cancelTasks(String... tags) {
        synchronized (this.runningTag) {
            for (String tag : tags) {
                Task task = findRunning(tag);
                if (task != null) {
                    task.cancel();
                }
                DelayedTask delayedTask = findDelayed(tag);
                if (delayedTask != null) {
                    delayedTask.cancel();
                }
            }
        }
    }

    public final void cancelAll() {
        synchronized (this.runningTag) {
            Iterator<Task> it = this.runningTasks.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
        }
        synchronized (this.postTag) {
            Iterator<DelayedTask> delayed = this.delayedTasks.iterator();
            while (delayed.hasNext()) {
                delayed.next().cancel();
            }
        }
    }

    /**
     * Removes only the first waiting record with the tag and drops it from TaskPool. Breaking
     * right after the list removal keeps the iterator from advancing over a modified list.
     */
    public final void removeWaiting(String tag) {
        synchronized (this.waitingTag) {
            Iterator<TaskRecord> it = this.waitingTasks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                TaskRecord next = it.next();
                if (next.getTag().equals(tag)) {
                    TaskPool.getInstance().remove(next.getTag());
                    this.waitingTasks.remove(next);
                    break;
                }
            }
        }
    }

    public final void clearWaiting() {
        synchronized (this.waitingTag) {
            Iterator<TaskRecord> it = this.waitingTasks.iterator();
            while (it.hasNext()) {
                TaskPool.getInstance().remove(it.next().getTag());
            }
            this.waitingTasks.clear();
        }
    }

    /**
     * onBeforeExecute runs inside executeTask under the queue lock. onQueued covers work not
     * started, onDequeued follows a resumed record, and onIdle runs when a completion finds
     * queuing off.
     */
    public void onBeforeExecute() {
    }

    public void onDequeued(String tag, Object... args) {
    }

    public synchronized void onIdle() {
    }

    public void onMessage(Object... args) {
    }

    public void onQueued(String tag, Object... args) {
    }

    public void onUpdate(Object obj, String tag) {
    }

    /**
     * The job body: TaskRecord.execute passes its params straight through, and the return value
     * becomes the result given to onUpdate.
     */
    public abstract Object compute(Object... args);

    /**
     * Returns the first running task with a matching tag, or null; tasks whose tag is unset are
     * skipped.
     */
    private Task findRunning(String tag) {
        Task task;
        synchronized (this.runningTasks) {
            Iterator<Task> it = this.runningTasks.iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }
                task = it.next();
            } while (task.getTag() == null || !task.getTag().equals(tag));
        }
        return task;
    }

    @Override
    public final synchronized void addRunningTask(Task task) {
        this.runningTasks.add(task);
    }

    /**
     * A job that reruns through executeTask each time its handler post fires. tick reposts it
     * after interval until count reaches maxCount, then unregisters it.
     */
    final class DelayedTask implements Runnable {
        private int interval;
        private int count;
        private int maxCount;
        private boolean stopped;
        private boolean cancelled;
        private String tag;
        private Object[] args;

        public DelayedTask(String tag, Object... args) {
            this.tag = tag;
            this.args = args;
        }

        public final void resetInterval() {
            this.interval = 0;
        }

        /**
         * Setting cancelled stops any later tick from reposting, and the pending post and
         * registration are removed as well.
         */
        public final void cancel() {
            this.cancelled = true;
            synchronized (TaskQueue.this.postTag) {
                TaskQueue.this.handler.removeCallbacks(this);
                TaskQueue.this.delayedTasks.remove(this);
            }
        }

        @Override
        public final void run() {
            executeTask(this.tag, true, this, this.args);
        }

        public final void tick() {
            // Example: with maxCount 3, the first two ticks repost and the third unregisters. A
            // stopped or cancelled task does nothing.
            if (!this.stopped && !this.cancelled) {
                this.count++;
                if (this.count < this.maxCount) {
                    TaskQueue.this.handler.postDelayed(this, this.interval);
                    return;
                }
                synchronized (TaskQueue.this.postTag) {
                    TaskQueue.this.handler.removeCallbacks(this);
                    TaskQueue.this.delayedTasks.remove(this);
                }
            }
        }
    }

    /**
     * Per-job state shared by the worker, the handler and the waiting list. result is stored
     * before the completion message is sent, so the handler reads it.
     */
    final class TaskRecord extends TaskBase {
        private String tag;
        private Object[] args;
        private boolean foreground;
        private DelayedTask delayedTask;
        private Object result;
        private boolean active = true;

        public final boolean isActive() {
            return this.active;
        }

        public final Object getResult() {
            return this.result;
        }

        public final String getTag() {
            return this.tag;
        }

        public final Object[] getArgs() {
            return this.args;
        }

        @Override
        public final Object execute(Object... params) {
            return TaskQueue.this.compute(params);
        }

        @Override
        public final void setTag(String tag) {
            super.setTag(tag);
        }

        @Override
        public final void onComplete(Object result, Task task) {
            this.result = result;
            synchronized (TaskQueue.this.runningTag) {
                // Freeing the slot before dequeuing lets the executeTask call below pass the
                // capacity check.
                TaskQueue.this.runningTasks.remove(task);
            }
            Message msg = TaskQueue.this.handler.obtainMessage();
            msg.what = completeCode;
            msg.obj = this;
            msg.sendToTarget();
            // The queue's own lock first, then waitingTag, the order executeTask and hasTask take.
            synchronized (TaskQueue.this) {
                synchronized (TaskQueue.this.waitingTag) {
                    if (TaskQueue.this.waitingTasks.size() > 0 && TaskQueue.this.acceptingQueue) {
                        // The oldest waiting record goes first. A delayed one is reposted with its
                        // interval rather than run here. onDequeued is called for the dequeued record
                        // either way.
                        TaskRecord taskRecord = TaskQueue.this.waitingTasks.remove(0);
                        if (taskRecord.delayedTask != null) {
                            DelayedTask delayedTask = taskRecord.delayedTask;
                            // A delayed record reenters executeTask from the handler, so it may be
                            // queued again if the slot is taken meanwhile.
                            TaskQueue.this.handler.postDelayed(delayedTask, delayedTask.interval);
                        } else {
                            TaskQueue.this.executeTask(taskRecord.tag, taskRecord.foreground, taskRecord.delayedTask, taskRecord.args);
                        }
                        TaskQueue.this.onDequeued(taskRecord.tag, taskRecord.args);
                    }
                    if (!TaskQueue.this.acceptingQueue) {
                        this.getArgs();
                        TaskQueue.this.onIdle();
                    }
                }
            }
        }
    }
}
