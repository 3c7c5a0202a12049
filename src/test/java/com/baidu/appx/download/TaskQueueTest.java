/*
 * Drives a TaskQueue subclass whose compute blocks on a latch per name, so the test decides when
 * each task ends. This lets it watch which tasks start, wait, leave the waiting list and report
 * results. Worker-side hooks append to thread-safe lists. The helpers poll those lists, idling the
 * main looper while waiting for results, before they assert.
 */
package com.baidu.appx.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The runner's rules: running limit, waiting records, duplicates by tag, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /** compute(name) blocks until release(name) or an interrupt. */
    static final class Queue extends TaskQueue {
        /**
         * A latch is made on first use by either side, so a release that comes before compute
         * starts still lets compute pass at once.
         */
        final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
        final List<String> started = new CopyOnWriteArrayList<>();
        final List<String> queued = new CopyOnWriteArrayList<>();
        final List<String> dequeued = new CopyOnWriteArrayList<>();
        final List<String> results = new CopyOnWriteArrayList<>();

        Queue(int limit) {
            super(limit);
        }

        CountDownLatch gate(String name) {
            return gates.computeIfAbsent(name, k -> new CountDownLatch(1));
        }

        void release(String name) {
            gate(name).countDown();
        }

        @Override
        public Object compute(Object... args) {
            String name = (String) args[0];
            started.add(name);
            try {
                gate(name).await();
                return "done";
            } catch (InterruptedException e) {
                // Returned when the task's thread is interrupted, which is how cancelTasks shows
                // up in results as name=interrupted.
                return "interrupted";
            }
        }

        @Override
        public void onQueued(String tag, Object... args) {
            queued.add(tag);
        }

        @Override
        public void onDequeued(String tag, Object... args) {
            dequeued.add(tag);
        }

        @Override
        public void onUpdate(Object result, String tag) {
            results.add(tag + "=" + result);
        }
    }

    private static void waitFor(List<String> list, String... items) throws InterruptedException {
        // Polls every 10 ms for up to about 5 seconds before the final check.
        for (int i = 0; i < 500 && !list.containsAll(Arrays.asList(items)); i++) {
            Thread.sleep(10);
        }
        assertTrue(list + " lacks " + Arrays.toString(items), list.containsAll(Arrays.asList(items)));
    }

    /** Hooks reach the queue's own looper. */
    private static void waitForResults(Queue q, String... results) throws InterruptedException {
        for (int i = 0; i < 500 && q.results.size() < results.length; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Compared as sets, because tasks finish in whatever order their gates open.
        assertEquals(new HashSet<>(Arrays.asList(results)), new HashSet<>(q.results));
    }

    @Test
    public void overflowWaitsAndRunsWhenASlotFrees() throws Exception {
        Queue q = new Queue(2);
        q.submit("a", true, "a");
        q.submit("b", true, "b");
        q.submit("c", true, "c");
        waitFor(q.started, "a", "b");
        // Gives a third task time to start if the limit of 2 were not kept; started must still
        // hold only a and b.
        Thread.sleep(50);
        assertEquals(2, q.started.size());
        assertTrue(q.isWaiting("c"));
        assertTrue(q.hasTask("c"));
        assertEquals(Arrays.asList("c"), q.queued);

        // Freeing a's slot moves c from waiting to running, which fires onDequeued for c.
        q.release("a");
        waitFor(q.started, "c");
        assertFalse(q.isWaiting("c"));
        assertEquals(Arrays.asList("c"), q.dequeued);
        q.release("b");
        q.release("c");
        waitForResults(q, "a=done", "b=done", "c=done");
        assertFalse(q.hasTask("a") || q.hasTask("b") || q.hasTask("c"));
    }

    @Test
    public void duplicateBackgroundDroppedRemovedWaitingNeverRunsCancelFreesSlot() throws Exception {
        Queue q = new Queue(2);
        q.submit("x", false, "x");
        waitFor(q.started, "x");
        // The second x, submitted while x runs, is not run again: started ends as x, y, w with a
        // single x.
        q.submit("x", false, "x");
        q.submit("y", true, "y");
        q.submit("z", true, "z");
        q.submit("w", true, "w");
        waitFor(q.started, "y");
        assertTrue(q.isWaiting("z") && q.isWaiting("w"));
        assertEquals(Arrays.asList("z", "w"), q.queued);

        // z leaves the waiting list, so when cancelTasks interrupts x and frees a slot, w starts
        // and z never runs.
        q.removeWaiting("z");
        assertFalse(q.isWaiting("z"));
        q.cancelTasks("x");
        waitFor(q.started, "w");
        q.release("y");
        q.release("w");
        waitForResults(q, "x=interrupted", "y=done", "w=done");
        assertEquals(Arrays.asList("x", "y", "w"), q.started);
        assertFalse(q.hasTask("z"));
        // a delayed task without a tag is passed over by the search
        q.scheduleDelayed(null, "v");
        // The search must get past the untagged entry without failing and still find no z.
        assertFalse(q.hasTask("z"));
        q.release("v");
    }
}
