package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Host implementation of the {@link PolyglotHostServices} that the polyglot isolate of one engine
 * calls back into. The host is a HotSpot VM, which guards the stacks of the threads attached to it
 * by itself.
 */
final class HostPolyglotHostServices implements PolyglotHostServices {

    private final AbstractPolyglotImpl polyglot;

    /**
     * Handle of the guest engine of this isolate, {@code 0} until the engine is built.
     */
    volatile long engineHandle;

    HostPolyglotHostServices(AbstractPolyglotImpl polyglot) {
        this.polyglot = polyglot;
    }

    /**
     * HotSpot checks the stack of a thread attached to it, so the host keeps no limits of the
     * isolate's polyglot threads.
     */
    @Override
    public void attachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
    }

    @Override
    public void detachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
    }

    @Override
    public boolean isDefaultProcessHandler(ProcessHandler handler) {
        return polyglot.isDefaultProcessHandler(handler);
    }

    /**
     * The guest asks from a host callback of its engine {@code currentObject}; the callback belongs
     * to the current engine when that is the engine of this isolate.
     */
    @Override
    public boolean isInCurrentEngineHostCallback(long isolateThread, long currentObject) {
        return currentObject != 0 && currentObject == engineHandle;
    }

    @Override
    public boolean isInternalFileSystem(FileSystem fileSystem) {
        return polyglot.isInternalFileSystem(fileSystem);
    }

    /**
     * HotSpot does not expose the stack limit of a thread; {@code 0} tells the isolate that no host
     * limit is known.
     */
    @Override
    public long retrieveHostStackOverflowLimit() {
        return 0L;
    }
}
