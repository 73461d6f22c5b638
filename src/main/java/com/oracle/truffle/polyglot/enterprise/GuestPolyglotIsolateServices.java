package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.VMRuntime;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.EnvironmentAccess;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.IOAccess;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

/**
 * The services of a polyglot isolate, inside the isolate. The isolate's entry point hands an
 * instance to the host as a handle, and the host calls it through NativePolyglotIsolateServicesGen.
 * Engines and contexts are built with the polyglot API of the isolate.
 */
final class GuestPolyglotIsolateServices implements PolyglotIsolateServices {

    private final IsolateSourceCache sourceCache = new IsolateSourceCache() {
    };
    private volatile PolyglotHostServices hostServices;

    GuestPolyglotIsolateServices() {
    }

    @Override
    public void initialize(PolyglotHostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Builds the guest engine. The parameters are those of AbstractPolyglotImpl.buildEngine in the
     * same order. hostEngineReference is the JNI reference (a Long, 0 for none) of a host object
     * standing for the engine; the isolate keeps it until the engine closes.
     */
    @Override
    public long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, AbstractPolyglotImpl.LogHandler logHandler, Object hostEngineReference) {
        // The next implementation is the core one: the root one would spawn another isolate.
        AbstractPolyglotImpl impl = EnterprisePolyglotImpl.instance.getNext();
        SandboxPolicy policy = sandboxPolicy != null ? sandboxPolicy : SandboxPolicy.TRUSTED;
        InputStream input = in != null ? in : policy == SandboxPolicy.TRUSTED ? System.in : InputStream.nullInputStream();
        GuestPolyglotHostService hostService = new GuestPolyglotHostService(EnterprisePolyglotImpl.instance, logHandler);
        long hostEngine = hostEngineReference != null ? (Long) hostEngineReference : 0L;
        if (hostEngine != 0L) {
            hostService.bindToEndpoint(JNIMethodScope.env(), WordFactory.pointer(hostEngine));
        }
        Object hostLanguage = impl.createHostLanguage(impl.createHostAccess());
        Engine engine = (Engine) impl.buildEngine(permittedLanguages, policy, out, err, input, options, allowExperimentalOptions, boundEngine, messageInterceptor, logHandler, hostLanguage,
                        false, true, hostService);
        PolyglotIsolate.lazy.hostServices.add(hostService);
        return NativeObjectHandles.create(new EngineHolder(engine, hostService));
    }

    /**
     * Builds a guest context on the engine of the {@link EngineHolder} engine and returns its
     * handle.
     * <ul>
     * <li>out, err and in are ignored when inheritIO is true;</li>
     * <li>when ioAccess is null, allowHostIO picks all or no IO; fileSystem is used unless it is
     * internal to the host;</li>
     * <li>allowCreateThread and createThreadAllowed must both allow;</li>
     * <li>processHandler is non-null when processes may be created (the guest's own default one
     * serves when it is the host's default);</li>
     * <li>timeZone is used, or the zone id timeZoneId when timeZone is null;</li>
     * <li>hostContextReference is the JNI reference (a Long, 0 for none) of a host object standing
     * for the context, kept until the guest context closes. hostThreadId and hostCreatorIsolate
     * are not used.</li>
     * </ul>
     */
    @Override
    public long createContext(Object engine, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean inheritIO, Object polyglotAccess, Object ioAccess,
                    FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions, boolean allowValueSharing,
                    Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages, String timeZoneId, String currentWorkingDirectory, ProcessHandler processHandler,
                    Object environmentAccess, Map<String, String> environment, ZoneId timeZone, long hostThreadId, Object hostContextReference, boolean allowHostLookup,
                    boolean createThreadAllowed, AbstractPolyglotImpl.LogHandler logHandler, Object hostCreatorIsolate) {
        JNI.JNIEnv env = JNIMethodScope.env();
        PolyglotIsolate.Lazy state = PolyglotIsolate.lazy;
        PolyglotIsolate.cleanUpClosedContexts(env, state);
        EngineHolder holder = (EngineHolder) engine;
        Context.Builder builder = Context.newBuilder(onlyLanguages != null ? onlyLanguages : new String[0]).engine(holder.engine);
        if (sandboxPolicy != null) {
            builder.sandbox(sandboxPolicy);
        }
        if (!inheritIO) {
            if (out != null) {
                builder.out(out);
            }
            if (err != null) {
                builder.err(err);
            }
            if (in != null) {
                builder.in(in);
            }
        }
        if (polyglotAccess != null) {
            builder.allowPolyglotAccess((PolyglotAccess) polyglotAccess);
        }
        IOAccess io = (IOAccess) ioAccess;
        if (fileSystem != null && !hostServices.isInternalFileSystem(fileSystem)) {
            io = IOAccess.newBuilder(io != null ? io : IOAccess.NONE).allowHostFileAccess(false).fileSystem(fileSystem).build();
        }
        builder.allowIO(io != null ? io : allowHostIO ? IOAccess.ALL : IOAccess.NONE);
        builder.allowNativeAccess(allowNativeAccess).allowCreateThread(allowCreateThread && createThreadAllowed).allowCreateProcess(processHandler != null)
                        .allowHostClassLoading(allowHostClassLoading);
        builder.allowExperimentalOptions(allowExperimentalOptions).allowValueSharing(allowValueSharing);
        if (allowHostLookup) {
            builder.allowHostClassLookup((className) -> true);
        }
        if (options != null) {
            builder.options(options);
        }
        if (arguments != null) {
            arguments.forEach(builder::arguments);
        }
        if (currentWorkingDirectory != null) {
            builder.currentWorkingDirectory(Path.of(currentWorkingDirectory));
        }
        if (processHandler != null && !hostServices.isDefaultProcessHandler(processHandler)) {
            builder.processHandler(processHandler);
        }
        if (environmentAccess != null) {
            builder.allowEnvironmentAccess((EnvironmentAccess) environmentAccess);
        }
        if (environment != null) {
            builder.environment(environment);
        }
        ZoneId zone = timeZone != null ? timeZone : timeZoneId != null ? ZoneId.of(timeZoneId) : null;
        if (zone != null) {
            builder.timeZone(zone);
        }
        if (logHandler != null) {
            builder.logHandler(asHandler(logHandler));
        }
        Context context = builder.build();
        Object contextReceiver = EnterprisePolyglotImpl.instance.getAPIAccess().getContextReceiver(context);
        holder.hostService.registerContext(contextReceiver, logHandler);
        long hostContext = hostContextReference != null ? (Long) hostContextReference : 0L;
        if (hostContext != 0L) {
            PolyglotIsolate.registerHSContext(env, state, contextReceiver, hostContext);
        }
        return NativeObjectHandles.create(context);
    }

    /**
     * Evaluates code, written as {@code <languageId>:<source text>}, in the guest context. Null,
     * booleans, strings and numbers come back by value, other values as the guest {@link Value}.
     * hostThreadId and allowHostLookup are not used.
     */
    @Override
    public Object parseEval(Object context, String code, long hostThreadId, boolean allowHostLookup) {
        int separator = code.indexOf(':');
        Value value = ((Context) context).eval(code.substring(0, separator), code.substring(separator + 1));
        if (value.isNull()) {
            return null;
        } else if (value.isBoolean()) {
            return value.asBoolean();
        } else if (value.isString()) {
            return value.asString();
        } else if (value.fitsInInt()) {
            return value.asInt();
        } else if (value.fitsInLong()) {
            return value.asLong();
        } else if (value.fitsInDouble()) {
            return value.asDouble();
        }
        return value;
    }

    @Override
    public IsolateSourceCache getSourceCache() {
        return sourceCache;
    }

    /**
     * Creates the instrument instrumentId in the engine of the guest context, if not yet created.
     */
    @Override
    public void ensureInstrumentCreated(Object context, String instrumentId) {
        if (!EnterpriseEngineAccessor.ENGINE.getInstrumentIds().contains(instrumentId)) {
            throw new IllegalArgumentException("No instrument with id " + instrumentId + " is installed in the polyglot isolate.");
        }
        EnterpriseEngineAccessor.ENGINE.ensureInstrumentCreated(EnterprisePolyglotImpl.instance.getAPIAccess().getContextReceiver(context), instrumentId);
    }

    /**
     * Dumps the heap of the isolate into a new temporary directory and returns the file path.
     */
    @Override
    public String heapDump(String id) throws IOException {
        Path file = Files.createTempDirectory("isolate-heap").resolve(id + ".hprof");
        VMRuntime.dumpHeap(file.toString(), true);
        return file.toString();
    }

    /**
     * This isolate library is built without memory protection keys.
     */
    @Override
    public boolean isMemoryProtected() {
        return false;
    }

    @Override
    public void onIsolateTearDown() {
        if (hostServices instanceof HSPolyglotObject hs) {
            hs.tearDown(JNIMethodScope.env());
        }
        PolyglotIsolate.tearDown(JNIMethodScope.env(), PolyglotIsolate.lazy);
    }

    @Override
    public void triggerGC() {
        System.gc();
    }

    private static Handler asHandler(AbstractPolyglotImpl.LogHandler logHandler) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                logHandler.publish(record);
            }

            @Override
            public void flush() {
                logHandler.flush();
            }

            @Override
            public void close() {
                logHandler.close();
            }
        };
    }

    /**
     * A guest engine, handed to the host as a handle.
     */
    static final class EngineHolder {

        final Engine engine;
        final GuestPolyglotHostService hostService;

        EngineHolder(Engine engine, GuestPolyglotHostService hostService) {
            this.engine = engine;
            this.hostService = hostService;
        }
    }
}
