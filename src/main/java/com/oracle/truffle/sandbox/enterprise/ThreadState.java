package com.oracle.truffle.sandbox.enterprise;

import java.lang.management.ManagementFactory;

/**
 * The sandbox state of one thread in one context. Written by the thread itself on enter and leave
 * ({@link ThreadActivationHandler}), read by the sandbox's check thread.
 */
final class ThreadState {

    private static final com.sun.management.ThreadMXBean THREAD_BEAN = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

    final Thread thread;
    int depth;
    boolean throttled;
    volatile long cpuStart;
    volatile long totalCpuTime;
    volatile long allocationStart;
    volatile long totalAllocated;

    ThreadState(Thread thread) {
        this.thread = thread;
    }

    /**
     * The CPU time of the thread in nanoseconds, or -1 if the JVM cannot tell.
     */
    long cpuTime() {
        return THREAD_BEAN.getThreadCpuTime(thread.getId());
    }

    /**
     * The bytes the thread has allocated so far, or {@code fallback} if the JVM cannot tell.
     */
    long allocatedBytes(long fallback) {
        long bytes = THREAD_BEAN.getThreadAllocatedBytes(thread.getId());
        return bytes < 0 ? fallback : bytes;
    }

    /**
     * The CPU time the thread has spent in the context, including its current activation.
     */
    long usedCpuTime() {
        long total = totalCpuTime;
        long start = cpuStart;
        return start == 0 ? total : total + Math.max(0, cpuTime() - start);
    }

    /**
     * The bytes the thread has allocated in the context, including its current activation.
     */
    long usedAllocatedBytes() {
        long total = totalAllocated;
        long start = allocationStart;
        return start == 0 ? total : total + allocatedBytes(start) - start;
    }
}
