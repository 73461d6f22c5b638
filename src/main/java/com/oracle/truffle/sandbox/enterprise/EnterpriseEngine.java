/*
 * Enforces the sandbox limits for one engine. Contexts and thread states are created through the
 * context locals that the instrument hands in. createContext invalidates the assumption for each
 * limit a context sets, and it puts contexts with a CPU time or heap limit in checkedContexts.
 * That starts one fixed-delay check and, if the context asks for it, a JMX low-memory listener.
 * The check thread cancels contexts past their CPU time and hands heap measurements to a pool,
 * while the listener queues a trigger that pauses, measures and resumes the trigger-using
 * contexts. Each heap measurement holds the throttle open, and each cancellation first tries the
 * context's own threads before closing it directly.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.ContextLocal;
import com.oracle.truffle.api.ContextThreadLocal;
import com.oracle.truffle.api.ThreadLocalAction;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.TruffleLogger;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.nodes.Node;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * The sandbox of one engine: keeps the state of its contexts and threads, checks their CPU time
 * and heap memory on the sandbox's own threads and cancels the contexts past their limits.
 */
final class EnterpriseEngine {

    /**
     * Used both as the initial delay and as the delay between runs; with a fixed delay the 10 ms
     * count from the end of one check to the start of the next, so slow rounds do not pile up.
     */
    private static final long CHECK_INTERVAL_MILLIS = 10;
    /**
     * The share of a heap pool's maximum size, used after a collection, that fires the low-memory
     * trigger.
     */
    private static final double LOW_MEMORY_THRESHOLD = 0.7;

    /**
     * Maps each TruffleContext to its EnterpriseContext; createThreadState reads it to attach a
     * new thread to its context.
     */
    final ContextLocal<EnterpriseContext> enterpriseContexts;
    final ContextThreadLocal<ThreadState> threadStates;
    /*
     * ThreadActivationHandler counts a feature while its assumption is invalid. The limits are
     * invalidated when the first context with that limit appears; the throttle is invalid while
     * heap sizes are measured and replaced by a valid one afterwards.
     */
    volatile Assumption throttleAssumption = Truffle.getRuntime().createAssumption("sandbox throttle");
    /**
     * These three are created once and never replaced, so once the first context with a limit
     * invalidates one, it stays invalid for the rest of the engine's life, and invalidating it
     * again for later contexts changes nothing.
     */
    final Assumption cpuTimeAssumption = Truffle.getRuntime().createAssumption("sandbox CPU time limit");
    final Assumption threadLimitAssumption = Truffle.getRuntime().createAssumption("sandbox thread limit");
    final Assumption allocatedBytesAssumption = Truffle.getRuntime().createAssumption("sandbox heap memory limit");

    private final TruffleInstrument.Env env;
    private final TruffleLogger logger;
    /**
     * The contexts with a CPU time or heap memory limit, until they close or are cancelled.
     */
    private final Set<EnterpriseContext> checkedContexts = ConcurrentHashMap.newKeySet();
    /**
     * One thread, so check never runs twice at once; checkedContexts is still concurrent because
     * createContext adds to it from other threads while check iterates.
     */
    private final ScheduledThreadPoolExecutor checker = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("sandbox-check"));
    /**
     * Runs heap measurements and the low-memory trigger, so a long measurement does not delay the
     * CPU checks on the checker thread.
     */
    private final InterruptibleThreadPool pool;
    /**
     * Handed to calculateContextHeapSize as its cancel flag and set first by close, so a
     * measurement in progress can stop early.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Gives contexts ids from 1 upwards, shown as the prefix of every log line.
     */
    private final AtomicLong contextCounter = new AtomicLong();
    /**
     * Numbers each low-memory run; the id pairs each pause with its resume and labels the
     * measurement's log line.
     */
    private final AtomicLong triggerCounter = new AtomicLong();
    /**
     * True from the moment a notification queues a trigger until that trigger has resumed its
     * contexts; notifications that arrive in between are dropped.
     */
    private final AtomicBoolean triggerRunning = new AtomicBoolean();
    /**
     * checking, lowMemoryListener and runningMeasures are read and written only under this
     * object's monitor.
     */
    private boolean checking;
    private NotificationListener lowMemoryListener;
    /**
     * Count of heap measurements in progress; the throttle stays invalid while it is above zero.
     */
    private int runningMeasures;

    EnterpriseEngine(TruffleInstrument.Env env, ContextLocal<EnterpriseContext> enterpriseContexts, ContextThreadLocal<ThreadState> threadStates) {
        this.env = env;
        this.logger = env.getLogger("");
        this.enterpriseContexts = enterpriseContexts;
        this.threadStates = threadStates;
        this.pool = new InterruptibleThreadPool(new DaemonThreadFactory(env, "sandbox-pool"));
    }

    /**
     * Options are read per TruffleContext, so each context carries its own limits, and its id
     * comes from contextCounter.
     */
    EnterpriseContext createContext(TruffleContext truffleContext) {
        EnterpriseContext context = new EnterpriseContext(this, contextCounter.incrementAndGet(), truffleContext, env.getOptions(truffleContext));
        if (context.hasThreadLimit()) {
            threadLimitAssumption.invalidate();
        }
        if (context.maxCPUTime > 0) {
            cpuTimeAssumption.invalidate();
        }
        if (context.maxHeapMemory > 0) {
            allocatedBytesAssumption.invalidate();
        }
        // A thread limit alone needs no periodic check, so only a CPU time or heap limit puts a
        // context on the checked list.
        if (context.maxCPUTime > 0 || context.maxHeapMemory > 0) {
            checkedContexts.add(context);
            // Called for every such context, but startChecks schedules the check once and installs
            // the listener once.
            startChecks(context.useLowMemoryTrigger);
        }
        return context;
    }

    /**
     * Each new thread of a context gets its own state, added to that context's threads so the
     * context can reach it.
     */
    ThreadState createThreadState(TruffleContext truffleContext, Thread thread) {
        ThreadState state = new ThreadState(thread);
        enterpriseContexts.get(truffleContext).threads.add(state);
        return state;
    }

    /**
     * Synchronized so that contexts created at the same time on different threads schedule one
     * check and install one listener.
     */
    private synchronized void startChecks(boolean useLowMemoryTrigger) {
        if (!checking) {
            checking = true;
            checker.scheduleWithFixedDelay(this::check, CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
        // Once installed, the listener stays until close even if later contexts turn the trigger
        // off; the trigger still pauses only contexts that have it on.
        if (useLowMemoryTrigger && lowMemoryListener == null) {
            for (MemoryPoolMXBean memoryPool : ManagementFactory.getMemoryPoolMXBeans()) {
                long max = memoryPool.getUsage().getMax();
                // A pool gets a threshold only if it is a heap pool, supports a collection
                // threshold, reports a known maximum (getMax is -1 when undefined) and has no
                // threshold yet (0 means disabled), so a threshold set elsewhere is kept. Example:
                // a pool with a 1,000 MB maximum gets a 700 MB threshold, and the JVM notifies
                // when its usage after a collection exceeds that.
                if (memoryPool.getType() == MemoryType.HEAP && memoryPool.isCollectionUsageThresholdSupported() && max > 0 && memoryPool.getCollectionUsageThreshold() == 0) {
                    memoryPool.setCollectionUsageThreshold((long) (max * LOW_MEMORY_THRESHOLD));
                }
            }
            lowMemoryListener = (notification, handback) -> {
                // The compare-and-set lets only the first notification queue a trigger;
                // lowMemoryTrigger clears the flag when it finishes.
                if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType()) && triggerRunning.compareAndSet(false, true)) {
                    pool.submit(this::lowMemoryTrigger);
                }
            };
            ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(lowMemoryListener, null, null);
        }
    }

    /**
     * Runs every few milliseconds on the check thread: cancels the contexts past their CPU time
     * limit and measures the retained heap of those that allocated more than their heap limit
     * since their last measure.
     */
    private void check() {
        // The concurrent key set allows removal during the loop and gives a weakly consistent
        // view, so a context added meanwhile may wait until the next round.
        for (EnterpriseContext context : checkedContexts) {
            if (context.cancelled || context.getTruffleContext().isClosed()) {
                checkedContexts.remove(context);
                continue;
            }
            if (context.maxCPUTime > 0) {
                // Both values are in nanoseconds. Example: a 500 ms limit is 500,000,000 ns; at
                // 512,300,000 ns used, the context is cancelled and the message shows 500ms and
                // 512ms.
                long used = context.usedCpuTime();
                if (used > context.maxCPUTime) {
                    cancelAtSafepoint(context, String.format("Maximum CPU time limit of %sms exceeded. CPU time used: %sms.",
                                    TimeUnit.NANOSECONDS.toMillis(context.maxCPUTime), TimeUnit.NANOSECONDS.toMillis(used)));
                    // A context just cancelled for CPU time is not also measured for heap.
                    continue;
                }
            }
            if (context.maxHeapMemory > 0) {
                long allocated = context.allocatedBytes();
                // A measurement starts only when the bytes allocated since the last one exceed the
                // limit: with a 50 MB limit and the last measurement taken at 120 MB allocated,
                // 171 MB starts one and 169 MB does not. The measuring flag keeps at most one
                // measurement per context in flight, and the mark moves before submission, so the
                // next tick counts from here.
                if (allocated - context.allocatedAtLastMeasure > context.maxHeapMemory && context.measuring.compareAndSet(false, true)) {
                    context.allocatedAtLastMeasure = allocated;
                    pool.submit(() -> {
                        try {
                            if (exceedsHeapLimit(context, "allocated-bytes")) {
                                cancelAtSafepoint(context, heapLimitMessage(context));
                            }
                        } finally {
                            // Cleared in finally so that a measurement that throws does not block
                            // all later measurements of the context.
                            context.measuring.set(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Pauses the contexts that use the low-memory trigger, measures them, resumes them and cancels
     * those past their heap limit (a paused context cannot run its cancellation).
     */
    private void lowMemoryTrigger() {
        long id = triggerCounter.incrementAndGet();
        List<ExecutionPauser> pausers = new ArrayList<>();
        List<EnterpriseContext> exceeded = new ArrayList<>();
        try {
            for (EnterpriseContext context : checkedContexts) {
                // Every pause is requested and waited for before any measurement, so no
                // trigger-using context runs while another is measured.
                if (context.useLowMemoryTrigger && !context.cancelled && !context.getTruffleContext().isClosed()) {
                    pausers.add(new ExecutionPauser(this, context, context.getTruffleContext().pause()));
                }
            }
            for (ExecutionPauser pauser : pausers) {
                pauser.pauseExecution(id);
            }
            for (ExecutionPauser pauser : pausers) {
                if (exceedsHeapLimit(pauser.getContext(), "low-memory-trigger-" + id)) {
                    exceeded.add(pauser.getContext());
                }
            }
        } finally {
            // Resumes every paused context even if a pause or a measurement threw, and only then
            // clears triggerRunning so that a new notification can queue the next run.
            for (ExecutionPauser pauser : pausers) {
                pauser.resumeExecution(id);
            }
            triggerRunning.set(false);
        }
        for (EnterpriseContext context : exceeded) {
            cancelAtSafepoint(context, heapLimitMessage(context));
        }
    }

    /**
     * The limit is passed as the stop bound, so for a context over its limit the size is only a
     * lower bound; heapLimitMessage therefore says "more than".
     */
    private boolean exceedsHeapLimit(EnterpriseContext context, String trigger) {
        beginThrottle();
        try {
            long size = env.calculateContextHeapSize(context.getTruffleContext(), context.maxHeapMemory, closed);
            log(this, context, "[%s] Retained heap size: %d bytes, limit: %d bytes.", trigger, size, context.maxHeapMemory);
            return size > context.maxHeapMemory;
        } finally {
            endThrottle();
        }
    }

    private static String heapLimitMessage(EnterpriseContext context) {
        return String.format("Maximum heap memory limit of %s bytes exceeded. Retained heap size: more than %s bytes.", context.maxHeapMemory, context.maxHeapMemory);
    }

    /**
     * Example: two overlapping measurements move the count 0→1 (invalidates), 1→2, 2→1, 1→0 (new
     * valid assumption), so the throttle is invalid once across both.
     */
    private synchronized void beginThrottle() {
        if (runningMeasures++ == 0) {
            throttleAssumption.invalidate();
        }
    }

    private synchronized void endThrottle() {
        if (--runningMeasures == 0) {
            // An invalidated Truffle assumption cannot become valid again, so a fresh one replaces
            // it; the field is volatile so that readers see the new one.
            throttleAssumption = Truffle.getRuntime().createAssumption("sandbox throttle");
        }
    }

    /**
     * The order matters: the closed flag lets running measurements stop, the checker stops
     * submitting new ones, and the listener is removed under the monitor so startChecks cannot
     * race with it. Only then is the pool stopped, its threads interrupted and awaited for up to
     * one minute.
     */
    void close() {
        closed.set(true);
        checker.shutdownNow();
        synchronized (this) {
            if (lowMemoryListener != null) {
                try {
                    ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).removeNotificationListener(lowMemoryListener);
                } catch (ListenerNotFoundException e) {
                    throw CompilerDirectives.shouldNotReachHere(e);
                }
            }
        }
        pool.shutdownNow();
        pool.interruptThreads();
        try {
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cancels the context on its own threads, at their next safepoint, so that the cancelled
     * execution ends with the message. A context that no thread is running is cancelled here.
     */
    private void cancelAtSafepoint(EnterpriseContext context, String message) {
        // Marked first so that check and the low-memory trigger skip this context from now on.
        context.cancelled = true;
        TruffleContext truffleContext = context.getTruffleContext();
        // A null thread array submits the action to every thread of the context; the two false
        // flags make it free of side effects and asynchronous, so each thread runs it at its next
        // safepoint.
        Future<Void> performed = env.submitThreadLocal(truffleContext, null, new ThreadLocalAction(false, false) {
            @Override
            protected void perform(Access access) {
                cancelContext(context, access.getLocation(), message);
            }
        });
        try {
            // Waits at most one second; a failure or a timeout falls through to the state check
            // below.
            performed.get(1, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            // the state of the context tells whether it was cancelled
        } catch (InterruptedException e) {
            return;
        }
        // If no thread ran the action, for example because none was entered, the context is closed
        // here with no node location.
        if (!truffleContext.isCancelling() && !truffleContext.isClosed()) {
            cancelContext(context, null, message);
        }
    }

    /**
     * Called from the thread-local action with the node where the thread stopped, and directly
     * with a null location.
     */
    static void cancelContext(EnterpriseContext context, Node location, String message) {
        context.cancelled = true;
        log(context.engine, context, "Cancelling context: %s", message);
        context.getTruffleContext().closeResourceExhausted(location, message);
    }

    static void log(EnterpriseEngine engine, EnterpriseContext context, String format, Object... args) {
        // The supplier defers both format calls until FINE logging is enabled.
        engine.logger.fine(() -> String.format("[context-%d] ", context.id) + String.format(format, args));
    }
}
