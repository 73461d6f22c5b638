package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.TruffleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.graalvm.options.OptionValues;

/**
 * The sandbox state of one context: its limits, as set by its {@code sandbox.*} options, and what
 * it used so far.
 */
final class EnterpriseContext {

    final EnterpriseEngine engine;
    final long id;
    private final TruffleContext truffleContext;
    /**
     * Limits; 0 if not set.
     */
    final long maxCPUTime;
    final long maxHeapMemory;
    final boolean useLowMemoryTrigger;
    /**
     * {@link Integer#MAX_VALUE} if not set.
     */
    final int maxActiveThreads;
    /**
     * The number of threads that may still enter; below zero when the limit is exceeded.
     */
    final AtomicInteger remainingThreads;
    int minRemainingThreads;
    final List<ThreadState> threads = new CopyOnWriteArrayList<>();
    /**
     * Bytes allocated by the context at its last retained heap size measure.
     */
    long allocatedAtLastMeasure;
    final AtomicBoolean measuring = new AtomicBoolean();
    volatile boolean cancelled;

    EnterpriseContext(EnterpriseEngine engine, long id, TruffleContext truffleContext, OptionValues options) {
        this.engine = engine;
        this.id = id;
        this.truffleContext = truffleContext;
        this.maxCPUTime = options.get(SandboxInstrument.MaxCPUTime).toNanos();
        this.maxHeapMemory = options.get(SandboxInstrument.MaxHeapMemory);
        this.useLowMemoryTrigger = maxHeapMemory > 0 && options.get(SandboxInstrument.UseLowMemoryTrigger);
        this.maxActiveThreads = options.get(SandboxInstrument.MaxThreads);
        this.remainingThreads = new AtomicInteger(maxActiveThreads);
        this.minRemainingThreads = maxActiveThreads;
    }

    TruffleContext getTruffleContext() {
        return truffleContext;
    }

    boolean hasThreadLimit() {
        return maxActiveThreads != Integer.MAX_VALUE;
    }

    long usedCpuTime() {
        long sum = 0;
        for (ThreadState state : threads) {
            sum += state.usedCpuTime();
        }
        return sum;
    }

    long allocatedBytes() {
        long sum = 0;
        for (ThreadState state : threads) {
            sum += state.usedAllocatedBytes();
        }
        return sum;
    }
}
