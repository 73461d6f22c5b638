/*
 * Abstract base that joins NativeObject, which holds an isolate and a handle, with the
 * PolyglotIsolateServices interface. Some interface methods are declared abstract again with no
 * added behavior; a concrete subclass must implement every one. The constructor only passes the
 * isolate and handle up to NativeObject.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

abstract class NativePolyglotIsolateServices extends NativeObject implements PolyglotIsolateServices {

    NativePolyglotIsolateServices(NativeIsolate isolate, long nativeHandle) {
        super(isolate, nativeHandle);
    }

    @Override
    public abstract void initialize(PolyglotHostServices hostServices);

    @Override
    public abstract long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, AbstractPolyglotImpl.LogHandler logHandler, Object hostEngineReference);

    @Override
    public abstract long createContext(Object engine, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean inheritIO, Object polyglotAccess, Object ioAccess,
                    FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions, boolean allowValueSharing,
                    Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages, String timeZoneId, String currentWorkingDirectory, ProcessHandler processHandler,
                    Object environmentAccess, Map<String, String> environment, ZoneId timeZone, long hostThreadId, Object hostContextReference, boolean allowHostLookup,
                    boolean createThreadAllowed, AbstractPolyglotImpl.LogHandler logHandler, Object hostCreatorIsolate);

    @Override
    public abstract Object parseEval(Object context, String code, long hostThreadId, boolean allowHostLookup);

    /**
     * Also declared abstract, so subclasses must provide the IsolateSourceCache themselves.
     */
    @Override
    public abstract IsolateSourceCache getSourceCache();

    @Override
    public abstract void ensureInstrumentCreated(Object context, String instrumentId);
}
