/*
 * Tracks threads entering and leaving Truffle contexts, but only while at least one of the
 * engine's throttle, CPU-time, thread-limit or allocation assumptions has been invalidated. It
 * keeps a per-thread nesting depth and does its work only on the outermost enter (depth 1) and the
 * matching outermost leave (depth 0). That work is lowering and restoring thread priority, adding
 * up CPU time and allocated bytes, and counting active threads per context against a limit.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.ThreadsActivationListener;

final class ThreadActivationHandler implements ThreadsActivationListener {

    private final EnterpriseEngine engine;

    ThreadActivationHandler(EnterpriseEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onEnterThread(TruffleContext c) {
        ThreadState state = engine.threadStates.get(c);
        boolean throttle = !engine.throttleAssumption.isValid();
        boolean limitCpuTime = !engine.cpuTimeAssumption.isValid();
        boolean limitThreads = !engine.threadLimitAssumption.isValid();
        boolean limitAllocatedBytes = !engine.allocatedBytesAssumption.isValid();
        int depth = 0;
        if (throttle || limitCpuTime || limitThreads || limitAllocatedBytes) {
            // Depth counts nested enters on this thread, so re-entering a context is not counted
            // as a new active thread.
            depth = ++state.depth;
        }
        if (throttle && !state.throttled) {
            throttleThread(state);
        }
        if (limitCpuTime && depth == 1) {
            state.cpuStart = state.cpuTime();
        }
        if (limitThreads && depth == 1) {
            EnterpriseContext context = engine.enterpriseContexts.get(c);
            // For example, with maxActiveThreads of 2, a third outermost enter leaves remaining at
            // -1. The context is then cancelled with the message "maximum 2, active 3" (2 minus
            // -1).
            int remaining = context.remainingThreads.decrementAndGet();
            if (context.hasThreadLimit()) {
                // The low-water mark of remaining slots is recorded only for contexts that have a
                // thread limit.
                context.minRemainingThreads = Math.min(context.minRemainingThreads, remaining);
            }
            if (remaining < 0) {
                // Invalidates compiled code and continues in the interpreter before cancelling, so
                // the cancellation path stays out of compiled code.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                EnterpriseEngine.cancelContext(context, null, String.format("Maximum number of active threads %s exceeded. Active threads: %s.",
                                context.maxActiveThreads,
                                context.maxActiveThreads - remaining));
            }
        }
        if (limitAllocatedBytes && depth == 1) {
            // Records the thread's allocated-byte count at the outermost enter. The leave side
            // subtracts this baseline.
            state.allocationStart = state.allocatedBytes(0L);
        }
    }

    @Override
    public void onLeaveThread(TruffleContext c) {
        ThreadState state = engine.threadStates.get(c);
        // States that leave runs on the same thread that owns this state, which the priority
        // restore and the CPU accounting depend on.
        assert Thread.currentThread() == state.thread;
        boolean throttle = !engine.throttleAssumption.isValid();
        boolean limitCpuTime = !engine.cpuTimeAssumption.isValid();
        boolean limitThreads = !engine.threadLimitAssumption.isValid();
        boolean limitAllocatedBytes = !engine.allocatedBytesAssumption.isValid();
        int depth = 0;
        if (throttle || limitCpuTime || limitThreads || limitAllocatedBytes) {
            depth = --state.depth;
        }
        if (limitCpuTime && depth == 0) {
            long cpuStart = state.cpuStart;
            state.cpuStart = 0;
            // Adds the CPU time used over the outermost enter-to-leave span, then clears the start
            // mark.
            state.totalCpuTime += (state.cpuTime() - cpuStart);
        }
        if (limitAllocatedBytes && depth == 0) {
            long allocationStart = state.allocationStart;
            state.allocationStart = 0;
            state.totalAllocated += state.allocatedBytes(allocationStart) - allocationStart;
        }
        // Uses the state's own throttled flag rather than the throttle assumption, so the priority
        // is restored even if throttling ended while the thread was inside.
        if (state.throttled && depth == 0) {
            restoreThread(state);
        }
        if (limitThreads && depth == 0) {
            // Gives back the thread slot taken on the matching outermost enter.
            engine.enterpriseContexts.get(c).remainingThreads.incrementAndGet();
        }
    }

    /**
     * Kept behind a boundary so the priority change is not compiled into guest code.
     */
    @CompilerDirectives.TruffleBoundary
    private static void throttleThread(ThreadState state) {
        state.thread.setPriority(Thread.MIN_PRIORITY);
        state.throttled = true;
    }

    @CompilerDirectives.TruffleBoundary
    private static void restoreThread(ThreadState state) {
        state.thread.setPriority(Thread.NORM_PRIORITY);
        state.throttled = false;
    }

}
