package com.oracle.truffle.polyglot.enterprise;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.word.WordFactory;

/**
 * The state of the polyglot isolate that outlives single calls from the host: the references
 * the isolate keeps to host objects of contexts and engines, until those close or the isolate is
 * torn down.
 */
final class PolyglotIsolate {

    static final Lazy lazy = new Lazy();

    private PolyglotIsolate() {
    }

    static final class Lazy {

        /**
         * Set when the host tears the isolate down; no host reference is kept after that.
         */
        volatile boolean disposed;
        /**
         * JNI global reference of the host object of each open guest context, by context receiver.
         */
        final Map<Object, Long> contextHandleByContextReceiver = new ConcurrentHashMap<>();
        /**
         * References of contexts closed while still active, released by the next call that can.
         */
        final Queue<Long> contextsToClean = new ConcurrentLinkedQueue<>();
        /**
         * The host services of the open guest engines.
         */
        final Set<GuestPolyglotHostService> hostServices = ConcurrentHashMap.newKeySet();
    }

    static void registerHSContext(JNI.JNIEnv env, Lazy state, Object contextReceiver, long hostContext) {
        JNI.JObject ref = JNIUtil.NewGlobalRef(env, WordFactory.pointer(hostContext), "PolyglotIsolate.context");
        state.contextHandleByContextReceiver.put(contextReceiver, ref.rawValue());
    }

    /**
     * Releases the host reference of a closed context.
     */
    static void cleanUpHSContext(JNI.JNIEnv env, Lazy state, long contextHandle) {
        state.contextsToClean.remove(contextHandle);
        if (state.contextHandleByContextReceiver.values().remove(contextHandle)) {
            JNIUtil.DeleteGlobalRef(env, WordFactory.pointer(contextHandle));
        }
    }

    static void cleanUpClosedContexts(JNI.JNIEnv env, Lazy state) {
        Long handle;
        while ((handle = state.contextsToClean.poll()) != null) {
            cleanUpHSContext(env, state, handle);
        }
    }

    /**
     * Releases every host reference the isolate still holds.
     */
    static void tearDown(JNI.JNIEnv env, Lazy state) {
        state.disposed = true;
        for (GuestPolyglotHostService service : state.hostServices) {
            service.releaseHostObjects(env);
        }
        state.hostServices.clear();
        for (Long handle : state.contextHandleByContextReceiver.values()) {
            cleanUpHSContext(env, state, handle);
        }
        state.contextsToClean.clear();
    }
}
