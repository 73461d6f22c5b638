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
        boolean compilerThreadsValid = !engine.throttleAssumption.isValid();
        boolean cpuTimeLimitValid = !engine.cpuTimeAssumption.isValid();
        boolean maxThreadsValid = !engine.threadLimitAssumption.isValid();
        boolean allocatedBytesLimitValid = !engine.allocatedBytesAssumption.isValid();
        int depth = 0;
        if (compilerThreadsValid || cpuTimeLimitValid || maxThreadsValid || allocatedBytesLimitValid) {
            depth = ++state.depth;
        }
        if (compilerThreadsValid && !state.throttled) {
            throttleThread(state);
        }
        if (cpuTimeLimitValid && depth == 1) {
            state.cpuStart = state.cpuTime();
        }
        if (maxThreadsValid && depth == 1) {
            EnterpriseContext context = engine.enterpriseContexts.get(c);
            int active = context.activeThreads.decrementAndGet();
            if (context.hasThreadLimit()) {
                context.minActiveThreads = Math.min(context.minActiveThreads, active);
            }
            if (active < 0) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                EnterpriseEngine.cancelContext(context, null, String.format("Maximum number of active threads %s exceeded. Active threads: %s.",
                                context.maxActiveThreads,
                                context.maxActiveThreads - active));
            }
        }
        if (allocatedBytesLimitValid && depth == 1) {
            state.allocationStart = state.allocatedBytes(0L);
        }
    }

    @Override
    public void onLeaveThread(TruffleContext c) {
        ThreadState state = engine.threadStates.get(c);
        assert Thread.currentThread() == state.thread;
        boolean compilerThreadsValid = !engine.throttleAssumption.isValid();
        boolean cpuTimeLimitValid = !engine.cpuTimeAssumption.isValid();
        boolean maxThreadsValid = !engine.threadLimitAssumption.isValid();
        boolean allocatedBytesLimitValid = !engine.allocatedBytesAssumption.isValid();
        int depth = 0;
        if (compilerThreadsValid || cpuTimeLimitValid || maxThreadsValid || allocatedBytesLimitValid) {
            depth = --state.depth;
        }
        if (cpuTimeLimitValid && depth == 0) {
            long toAdd = state.cpuStart;
            state.cpuStart = 0;
            state.totalCpuTime += (state.cpuTime() - toAdd);
        }
        if (allocatedBytesLimitValid && depth == 0) {
            long allocationStart = state.allocationStart;
            state.allocationStart = 0;
            state.totalAllocated += state.allocatedBytes(allocationStart) - allocationStart;
        }
        if (state.throttled && depth == 0) {
            restoreThread(state);
        }
        if (maxThreadsValid && depth == 0) {
            engine.enterpriseContexts.get(c).activeThreads.incrementAndGet();
        }
    }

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
