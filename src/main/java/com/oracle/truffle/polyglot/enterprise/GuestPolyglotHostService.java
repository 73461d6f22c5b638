package com.oracle.truffle.polyglot.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * The polyglot host service of one guest engine. The host endpoint is a plain host reference
 * with no calls, so the notifications do the guest-side bookkeeping: the host references of a
 * context are released when it closes, those of the engine when the engine closes.
 */
final class GuestPolyglotHostService extends HSPolyglotHostService {

    private final HSLogHandler engineLogHandler;
    private final Map<Object, HSLogHandler> contextLogHandlers = new ConcurrentHashMap<>();

    GuestPolyglotHostService(AbstractPolyglotImpl impl, AbstractPolyglotImpl.LogHandler engineLogHandler) {
        super(null, impl);
        this.engineLogHandler = engineLogHandler instanceof HSLogHandler hs ? hs : null;
    }

    void registerContext(Object contextReceiver, AbstractPolyglotImpl.LogHandler logHandler) {
        if (logHandler instanceof HSLogHandler hs) {
            contextLogHandlers.put(contextReceiver, hs);
        }
    }

    @Override
    public void notifyClearExplicitContextStack(Object hostEngineOrContext) {
        // The host keeps no explicit context stack for guest contexts.
    }

    @Override
    public void notifyContextCancellingOrExiting(Object hostEngineOrContext, boolean cancelIfExecuting, int exitCode, boolean exitIfExecuting, String resourceLimitsReason) {
        // The host learns of cancel and exit from the PolyglotException of the running call.
    }

    @Override
    public void notifyContextClosedImpl(Object hostEngineOrContext, boolean cancelOrExitIfExecuting, boolean isCancelling, String resourceLimitsReason) {
        HSLogHandler logHandler = contextLogHandlers.remove(hostEngineOrContext);
        if (logHandler != null && !PolyglotIsolate.lazy.disposed) {
            logHandler.hostHandler.tearDown(JNIMethodScope.env());
        }
    }

    @Override
    public void notifyEngineClosed(Object hostEngineOrContext, boolean success) {
        PolyglotIsolate.Lazy state = PolyglotIsolate.lazy;
        if (state.hostServices.remove(this)) {
            JNI.JNIEnv env = JNIMethodScope.env();
            releaseHostObjects(env);
            PolyglotIsolate.cleanUpClosedContexts(env, state);
        }
    }

    /**
     * Releases the host references of this engine and of its contexts.
     */
    void releaseHostObjects(JNI.JNIEnv env) {
        for (HSLogHandler logHandler : contextLogHandlers.values()) {
            logHandler.hostHandler.tearDown(env);
        }
        contextLogHandlers.clear();
        if (engineLogHandler != null) {
            engineLogHandler.hostHandler.tearDown(env);
        }
        if (polyglotHostServiceEndpoint != null) {
            polyglotHostServiceEndpoint.tearDown(env);
        }
    }
}
