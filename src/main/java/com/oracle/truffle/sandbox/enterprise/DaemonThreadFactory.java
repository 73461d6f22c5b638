/*
 * Creates daemon threads at maximum priority, named from a prefix and a running counter. Threads
 * come from the instrument environment's system-thread factory, or are plain threads when the
 * factory was built without an environment.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

final class DaemonThreadFactory implements ThreadFactory {

    private final TruffleInstrument.Env env;
    private final AtomicLong threadCounter = new AtomicLong();
    private final String namePrefix;

    DaemonThreadFactory(TruffleInstrument.Env env, String namePrefix) {
        Objects.requireNonNull(env, "Env must be non null");
        this.env = env;
        this.namePrefix = namePrefix;
    }

    DaemonThreadFactory(String namePrefix) {
        this.env = null;
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = env != null ? env.createSystemThread(r) : new Thread(r);
        t.setDaemon(true);
        // The counter is pre-incremented from zero, so names run prefix-1, prefix-2, and so on.
        // AtomicLong keeps the numbers unique across concurrent callers.
        t.setName(namePrefix + "-" + threadCounter.incrementAndGet());
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    }

}
