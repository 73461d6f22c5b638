/*
 * Host dispatch of engines that live in a polyglot isolate. The receiver is an IsolateEngine, a
 * NativeObject for the guest engine that also holds the isolate services. The package-private
 * *Impl methods cross into the isolate (NativeEngineDispatchGen.StartPoint); the static helpers
 * serve the guest EndPoint and read the guest engine's own dispatch and receiver.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractEngineDispatch;
import org.graalvm.polyglot.io.ProcessHandler;

abstract class NativeEngineDispatch extends AbstractEngineDispatch {

    private final EnterprisePolyglotImpl polyglot;
    private final IsolateContextDispatch contextDispatch;

    NativeEngineDispatch(EnterprisePolyglotImpl polyglot) {
        super(polyglot);
        this.polyglot = polyglot;
        this.contextDispatch = new IsolateContextDispatch(polyglot);
    }

    abstract Object attachExecutionListenerImpl(Object receiver, Consumer<Object> onEnter, Consumer<Object> onReturn, boolean expressions, boolean statements, boolean roots,
                    Predicate<Object> sourceFilter, Predicate<String> rootNameFilter, boolean collectInputValues, boolean collectReturnValues, boolean collectExceptions);

    abstract void closeImpl(Object receiver, Object apiObject, boolean cancelIfExecuting);

    abstract String getImplementationNameImpl(Object receiver);

    abstract void shutdownImpl(Object receiver);

    @Override
    public void setAPI(Object receiver, Object key) {
        ((IsolateEngine) receiver).api = key;
    }

    /**
     * Closes the guest engine, then tears down its isolate. A failing close (e.g. active contexts
     * without cancelIfExecuting) leaves the isolate running.
     */
    @Override
    public void close(Object receiver, Object apiObject, boolean cancelIfExecuting) {
        IsolateEngine engine = (IsolateEngine) receiver;
        if (engine.getIsolate().isDisposed()) {
            return;
        }
        closeImpl(receiver, apiObject, cancelIfExecuting);
        polyglot.getAPIAccess().engineClosed(apiObject);
        engine.services.onIsolateTearDown();
        engine.getIsolate().shutdown();
    }

    @Override
    public Object createContext(Object receiver, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean allowHostLookup, Object hostAccess,
                    Object polyglotAccess, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostClassLoading, boolean allowInnerContextOptions,
                    boolean allowExperimentalOptions, Predicate<String> classFilter, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages,
                    Object ioAccess, Object logHandler, boolean allowCreateProcess, ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment,
                    ZoneId zone, Object limitsImpl, String currentWorkingDirectory, String tmpDir, ClassLoader hostClassLoader, boolean allowValueSharing, boolean useSystemExit) {
        IsolateEngine engine = (IsolateEngine) receiver;
        AbstractPolyglotImpl.IOAccessor io = polyglot.getIO();
        long handle = engine.services.createContext(engine, sandboxPolicy, out, err, in, out == null && err == null && in == null, polyglotAccess, ioAccess,
                        io.getFileSystem(ioAccess), allowNativeAccess, allowCreateThread, io.hasHostFileAccess(ioAccess), allowHostClassLoading, allowExperimentalOptions,
                        allowValueSharing, options, arguments, onlyLanguages, zone != null ? zone.getId() : null, currentWorkingDirectory,
                        allowCreateProcess ? (processHandler != null ? processHandler : polyglot.newDefaultProcessHandler()) : null, environmentAccess, environment, zone, Thread.currentThread().getId(), null, allowHostLookup,
                        allowCreateThread, (AbstractPolyglotImpl.LogHandler) logHandler, null);
        return polyglot.getAPIAccess().newContext(contextDispatch, new IsolateContext(engine, handle, allowHostLookup), engine.api);
    }

    @Override
    public String getImplementationName(Object receiver) {
        return getImplementationNameImpl(receiver);
    }

    /**
     * The sources the guest engine caches stay in the isolate; no host source is cached.
     */
    @Override
    public Set<Object> getCachedSources(Object receiver) {
        return Set.of();
    }

    @Override
    public Object attachExecutionListener(Object receiver, Consumer<Object> onEnter, Consumer<Object> onReturn, boolean expressions, boolean statements, boolean roots,
                    Predicate<Object> sourceFilter, Predicate<String> rootNameFilter, boolean collectInputValues, boolean collectReturnValues, boolean collectExceptions) {
        Object listener = attachExecutionListenerImpl(receiver, onEnter, onReturn, expressions, statements, roots, sourceFilter, rootNameFilter, collectInputValues,
                        collectReturnValues, collectExceptions);
        return listener != null ? polyglot.getManagement().newExecutionListener(polyglot.getExecutionListenerDispatch(), listener) : null;
    }

    @Override
    public void shutdown(Object receiver) {
        shutdownImpl(receiver);
    }

    /**
     * Host exceptions reach the isolate through the Throwable marshaller, so they are passed on as
     * they are.
     */
    @Override
    public RuntimeException hostToGuestException(Object receiver, Throwable throwable) {
        return throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
    }

    static AbstractEngineDispatch resolveDelegate(GuestPolyglotIsolateServices.EngineHolder holder) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getEngineDispatch(holder.engine);
    }

    static Object resolveReceiver(GuestPolyglotIsolateServices.EngineHolder holder) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getEngineReceiver(holder.engine);
    }

    /**
     * Host receiver of an engine in a polyglot isolate: the guest engine handle, the isolate
     * services and the API engine. A bound engine belongs to a single context and closes with it.
     */
    static final class IsolateEngine extends NativeObject {

        final NativePolyglotIsolateServices services;
        final boolean bound;
        volatile Object api;

        IsolateEngine(NativeIsolate isolate, long handle, NativePolyglotIsolateServices services, boolean bound) {
            super(isolate, handle);
            this.services = services;
            this.bound = bound;
        }
    }

    /**
     * Host receiver of a context of an isolate engine: the guest context handle.
     */
    static final class IsolateContext extends NativeObject {

        final IsolateEngine engine;
        final boolean allowHostLookup;
        volatile boolean closed;

        IsolateContext(IsolateEngine engine, long handle, boolean allowHostLookup) {
            super(engine.getIsolate(), handle);
            this.engine = engine;
            this.allowHostLookup = allowHostLookup;
        }
    }

    /**
     * Host dispatch of contexts of an isolate engine. The isolate services bridge evaluation
     * ({@link PolyglotIsolateServices#parseEval}) with the source passed as
     * {@code <language>:<characters>}; its results are primitives and strings, which become host
     * values. Closing releases the guest context, which the guest engine closes at the latest with
     * itself (at once for a bound engine). Other context operations have no bridge to the isolate.
     */
    static final class IsolateContextDispatch extends AbstractPolyglotImpl.AbstractContextDispatch {

        IsolateContextDispatch(AbstractPolyglotImpl polyglot) {
            super(polyglot);
        }

        @Override
        public void setAPI(Object receiver, Object key) {
        }

        @Override
        public boolean initializeLanguage(Object receiver, String languageId) {
            evalInIsolate(receiver, languageId, "");
            return true;
        }

        @Override
        public Object eval(Object receiver, String languageId, Object source) {
            return evalInIsolate(receiver, languageId, ((Source) source).getCharacters().toString());
        }

        private static Object evalInIsolate(Object receiver, String languageId, String characters) {
            IsolateContext context = (IsolateContext) receiver;
            if (context.closed) {
                throw new IllegalStateException("The Context is already closed.");
            }
            Object result = context.engine.services.parseEval(context, languageId + ":" + characters, Thread.currentThread().getId(), context.allowHostLookup);
            if (result instanceof NativeObject) {
                ((NativeObject) result).release();
                throw new UnsupportedOperationException("The result of the evaluation is a guest object, which cannot leave the polyglot isolate.");
            }
            return Value.asValue(result);
        }

        @Override
        public void close(Object receiver, boolean cancelIfExecuting) {
            IsolateContext context = (IsolateContext) receiver;
            context.closed = true;
            context.release();
            if (context.engine.bound) {
                EnterprisePolyglotImpl.instance.getEngineDispatch().close(context.engine, context.engine.api, cancelIfExecuting);
            }
        }

        @Override
        public Object parse(Object receiver, String languageId, Object source) {
            throw unsupported("parse");
        }

        @Override
        public boolean interrupt(Object receiver, Duration timeout) {
            throw unsupported("interrupt");
        }

        @Override
        public Object asValue(Object receiver, Object hostValue) {
            throw unsupported("asValue");
        }

        @Override
        public void explicitEnter(Object receiver) {
            throw unsupported("enter");
        }

        @Override
        public void explicitLeave(Object receiver) {
            throw unsupported("leave");
        }

        @Override
        public Object getBindings(Object receiver, String language) {
            throw unsupported("getBindings");
        }

        @Override
        public Object getPolyglotBindings(Object receiver) {
            throw unsupported("getPolyglotBindings");
        }

        @Override
        public void resetLimits(Object receiver) {
            throw unsupported("resetLimits");
        }

        @Override
        public void safepoint(Object receiver) {
            throw unsupported("safepoint");
        }

        private static UnsupportedOperationException unsupported(String operation) {
            return new UnsupportedOperationException("Context." + operation + " is not available for a context of an engine in a polyglot isolate.");
        }
    }
}
