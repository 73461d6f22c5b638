/*
 * Base host service that keeps a reference to the polyglot host-service endpoint and adds isolate
 * cleanup to context close. notifyContextClosed first lets the subclass react, then looks up the
 * context's handle in the shared PolyglotIsolate lazy state. An inactive context is cleaned up at
 * once; an active one has its handle queued in contextsToClean. Nothing happens after the isolate
 * state is disposed or when the context has no handle.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class HSPolyglotHostService extends AbstractPolyglotImpl.AbstractPolyglotHostService {

    /**
     * Associated {@link PolyglotHostServices} endpoint.
     */
    HSPolyglotObject polyglotHostServiceEndpoint;

    HSPolyglotHostService(HSPolyglotObject polyglotHostServiceEndpoint, AbstractPolyglotImpl impl) {
        super(impl);
        this.polyglotHostServiceEndpoint = polyglotHostServiceEndpoint;
    }

    /**
     * Wraps a raw JNI handle in a new HSPolyglotObject, discarding whatever endpoint was set
     * before.
     */
    final void bindToEndpoint(JNI.JNIEnv env, JNI.JObject polyglotHostServiceEndpointHandle) {
        this.polyglotHostServiceEndpoint = new HSPolyglotObject(env, polyglotHostServiceEndpointHandle);
    }

    @Override
    public abstract void notifyClearExplicitContextStack(Object hostEngineOrContext);

    @Override
    public abstract void notifyContextCancellingOrExiting(Object hostEngineOrContext, boolean cancelIfExecuting, int exitCode, boolean exitIfExecuting, String resourceLimitsReason);

    public abstract void notifyContextClosedImpl(Object hostEngineOrContext, boolean cancelOrExitIfExecuting, boolean isCancelling, String resourceLimitsReason);

    @Override
    public final void notifyContextClosed(Object context, boolean cancelIfExecuting, boolean isCancelling, String resourceLimitsReason) {
        // The subclass notification runs before any isolate-side cleanup.
        notifyContextClosedImpl(context, cancelIfExecuting, isCancelling, resourceLimitsReason);
        // Read once into a local so the disposed check and the lookups below all use the same
        // state object.
        PolyglotIsolate.Lazy state = PolyglotIsolate.lazy;
        if (!state.disposed) {
            Long handle = state.contextHandleByContextReceiver.get(context);
            if (handle != null) {
                if (!EnterpriseEngineAccessor.ENGINE.isContextActive(context)) {
                    // Uses the JNI environment of the current method scope, so this needs an
                    // active JNIMethodScope on this thread.
                    PolyglotIsolate.cleanUpHSContext(JNIMethodScope.env(), state, handle);
                } else {
                    // A context that is still active is not cleaned here; its handle is queued in
                    // contextsToClean instead.
                    state.contextsToClean.add(handle);
                }
            }
        }
    }

    @Override
    public abstract void notifyEngineClosed(Object hostEngineOrContext, boolean success);

    /**
     * The exception must already be a host exception and a RuntimeException; it is returned as is,
     * and anything else fails the cast.
     */
    public final RuntimeException hostToGuestException(AbstractPolyglotImpl.AbstractHostLanguageService hostLanguageService, Throwable exception) {
        assert hostLanguageService.isHostException(exception);
        return (RuntimeException) exception;
    }
}
