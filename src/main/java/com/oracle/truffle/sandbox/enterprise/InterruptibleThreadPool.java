/*
 * A thread pool that grows on demand and keeps no task queue. It wraps the supplied factory so
 * that each thread it creates is remembered. This lets callers interrupt all pool threads, and
 * lets awaitTermination wait for those threads themselves to end.
 */
package com.oracle.truffle.sandbox.enterprise;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class InterruptibleThreadPool extends ThreadPoolExecutor {

    InterruptibleThreadPool(ThreadFactory threadFactory) {
        // With zero core threads and a SynchronousQueue, each task goes straight to an idle thread
        // or to a newly created one. Idle threads exit after 60 seconds.
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new TrackingThreadFactory(threadFactory));
    }

    void interruptThreads() {
        ((TrackingThreadFactory) getThreadFactory()).interruptAll();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits on the tracked threads rather than on the executor's own termination state.
        return ((TrackingThreadFactory) getThreadFactory()).awaitThreads(timeout, unit);
    }

    private static final class TrackingThreadFactory implements ThreadFactory {

        private final ThreadFactory delegate;
        /*
         * Weakly held, so threads that are no longer referenced drop out of the set.
         */
        private final Set<Thread> threads = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        TrackingThreadFactory(ThreadFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * The timeout is one budget shared by all threads. For example, with 100 ms, a first join
         * that takes 30 ms leaves 70 ms for the next thread. The method returns false as soon as
         * the budget reaches zero.
         */
        boolean awaitThreads(long timeout, TimeUnit unit) throws InterruptedException {
            long nanos = unit.toNanos(timeout);
            // Iterating a synchronized set requires holding its lock. Because the same lock guards
            // add, creating a thread blocks until the wait finishes.
            synchronized (threads) {
                for (Thread t : threads) {
                    long startNanos = System.nanoTime();
                    TimeUnit.NANOSECONDS.timedJoin(t, nanos);
                    nanos -= (System.nanoTime() - startNanos);

                    if (nanos <= 0L) {
                        return false;
                    }
                }
            }
            return true;
        }

        void interruptAll() {
            synchronized (threads) {
                for (Thread t : threads) {
                    t.interrupt();
                }
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread newThread = delegate.newThread(r);
            threads.add(newThread);
            return newThread;
        }
    }
}
