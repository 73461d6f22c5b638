/*
 * Forwards log records and flushes to subclass hooks until the host-side object behind the handler
 * is torn down. The constructor registers a tear-down listener on hostHandler that sets disposed
 * under the write lock. publish and flush test that flag under the read lock, so any number of
 * them can run together but none overlaps the switch to disposed. After the switch, records and
 * flushes are silently dropped.
 */
package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.CompilerDirectives;

import java.util.TooManyListenersException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.LogRecord;

import org.graalvm.jniutils.JNI;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class HSLogHandler extends AbstractPolyglotImpl.LogHandler {

    final HSPolyglotObject hostHandler;
    /**
     * The read lock is held by publish and flush, and the write lock by the tear-down callback.
     */
    private final ReadWriteLock lock;
    /**
     * Guarded by lock; it only ever goes from false to true.
     */
    private boolean disposed;

    HSLogHandler(HSPolyglotObject hostHandler) {
        try {
            this.hostHandler = hostHandler;
            this.lock = new ReentrantReadWriteLock();
            hostHandler.addTearDownListener(new HSPolyglotObject.TearDownListener() {
                @Override
                public void beforeTearDown(JNI.JNIEnv env) {
                    // Taking the write lock waits for any publish or flush already running, so
                    // publishImpl and flushImpl cannot start once teardown has begun.
                    lock.writeLock().lock();
                    try {
                        disposed = true;
                    } finally {
                        lock.writeLock().unlock();
                    }
                }

                @Override
                public void afterTearDown(JNI.JNIEnv env) {
                }
            });
        } catch (TooManyListenersException tmle) {
            // addTearDownListener declares this checked exception; here it is treated as
            // impossible and rethrown as an internal error.
            throw CompilerDirectives.shouldNotReachHere(tmle);
        }
    }

    @Override
    public final void publish(LogRecord record) {
        lock.readLock().lock();
        try {
            if (!disposed) {
                // Once disposed, the record is dropped without any error to the caller.
                publishImpl(record);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    abstract void publishImpl(LogRecord record);

    @Override
    public final void flush() {
        lock.readLock().lock();
        try {
            if (!disposed) {
                flushImpl();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    abstract void flushImpl();

    /**
     * Does nothing; the handler's useful life ends through the tear-down listener instead.
     */
    public final void close() {

    }
}
