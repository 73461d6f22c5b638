package com.oracle.truffle.polyglot.enterprise;

import java.util.Objects;
import java.util.TooManyListenersException;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI;

/**
 * A reference from the polyglot isolate to a host object. The reference is released when this
 * object is garbage collected, or earlier by {@link #tearDown(JNI.JNIEnv)}, which tells its only
 * {@link TearDownListener} before and after the release.
 */
class HSPolyglotObject extends HSObject {

    private TearDownListener tearDownListener;
    private boolean tornDown;

    HSPolyglotObject(JNI.JNIEnv env, JNI.JObject handle) {
        super(env, handle);
    }

    synchronized void addTearDownListener(TearDownListener listener) throws TooManyListenersException {
        if (tearDownListener != null) {
            throw new TooManyListenersException("A tear down listener is already registered for " + this);
        }
        tearDownListener = Objects.requireNonNull(listener);
    }

    /**
     * Releases the host reference now. Later calls do nothing.
     */
    final synchronized void tearDown(JNI.JNIEnv env) {
        if (tornDown) {
            return;
        }
        tornDown = true;
        TearDownListener listener = tearDownListener;
        if (listener != null) {
            listener.beforeTearDown(env);
        }
        release(env);
        if (listener != null) {
            listener.afterTearDown(env);
        }
    }

    interface TearDownListener {

        /**
         * Called while the host reference is still valid.
         */
        void beforeTearDown(JNI.JNIEnv env);

        /**
         * Called after the host reference was released.
         */
        void afterTearDown(JNI.JNIEnv env);
    }
}
