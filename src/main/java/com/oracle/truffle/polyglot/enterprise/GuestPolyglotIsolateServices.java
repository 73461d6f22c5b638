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
    public void initialize(PolyglotHostServices p1) {
        hostServices = p1;
    }

    /**
     * Builds the guest engine. The parameters are those of AbstractPolyglotImpl.buildEngine in the
     * same order: p7 is allowExperimentalOptions and p8 boundEngine. p11 is the JNI reference (a
     * Long, 0 for none) of a host object standing for the engine; the isolate keeps it until the
     * engine closes.
     */
    @Override
    public long buildEngine(String[] p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, Map<String, String> p6, boolean p7, boolean p8, MessageTransport p9,
                    AbstractPolyglotImpl.LogHandler p10, Object p11) {
        // The next implementation is the core one: the root one would spawn another isolate.
        AbstractPolyglotImpl impl = EnterprisePolyglotImpl.instance.getNext();
        SandboxPolicy policy = p2 != null ? p2 : SandboxPolicy.TRUSTED;
        InputStream in = p5 != null ? p5 : policy == SandboxPolicy.TRUSTED ? System.in : InputStream.nullInputStream();
        GuestPolyglotHostService hostService = new GuestPolyglotHostService(EnterprisePolyglotImpl.instance, p10);
        long hostEngine = p11 != null ? (Long) p11 : 0L;
        if (hostEngine != 0L) {
            hostService.bindToEndpoint(JNIMethodScope.env(), WordFactory.pointer(hostEngine));
        }
        Object hostLanguage = impl.createHostLanguage(impl.createHostAccess());
        Engine engine = (Engine) impl.buildEngine(p1, policy, p3, p4, in, p6, p7, p8, p9, p10, hostLanguage, false, true, hostService);
        PolyglotIsolate.lazy.hostServices.add(hostService);
        return NativeObjectHandles.create(new EngineHolder(engine, hostService));
    }

    /**
     * Builds a guest context on the engine of the {@link EngineHolder} p1 and returns its handle.
     * <ul>
     * <li>p2 sandbox policy; p3, p4, p5 out, err and in, ignored when p6 (inheritIO) is true;</li>
     * <li>p7 PolyglotAccess, p8 IOAccess (when null, p12 allowHostIO picks all or no IO), p9 custom
     * file system (unless it is internal to the host);</li>
     * <li>p10 allowNativeAccess, p11 and p28 allowCreateThread (both must allow), p13
     * allowHostClassLoading, p14 allowExperimentalOptions, p15 allowValueSharing, p27
     * allowHostLookup;</li>
     * <li>p16 options, p17 arguments, p18 permitted languages, p20 current working directory;</li>
     * <li>p21 process handler, non-null when processes may be created (the guest's own default
     * one serves when it is the host's default), p22 EnvironmentAccess, p23 environment, p24 time
     * zone, or the zone id p19 when p24 is null;</li>
     * <li>p26 JNI reference (a Long, 0 for none) of a host object standing for the context, kept
     * until the guest context closes; p29 log handler. p25 and p30 are not used.</li>
     * </ul>
     */
    @Override
    public long createContext(Object p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, boolean p6, Object p7, Object p8, FileSystem p9,
                    boolean p10, boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
                    Map<String, String> p16, Map<String, String[]> p17, String[] p18, String p19, String p20, ProcessHandler p21,
                    Object p22, Map<String, String> p23, ZoneId p24, long p25, Object p26, boolean p27,
                    boolean p28, AbstractPolyglotImpl.LogHandler p29, Object p30) {
        JNI.JNIEnv env = JNIMethodScope.env();
        PolyglotIsolate.Lazy state = PolyglotIsolate.lazy;
        PolyglotIsolate.cleanUpClosedContexts(env, state);
        EngineHolder holder = (EngineHolder) p1;
        Context.Builder builder = Context.newBuilder(p18 != null ? p18 : new String[0]).engine(holder.engine);
        if (p2 != null) {
            builder.sandbox(p2);
        }
        if (!p6) {
            if (p3 != null) {
                builder.out(p3);
            }
            if (p4 != null) {
                builder.err(p4);
            }
            if (p5 != null) {
                builder.in(p5);
            }
        }
        if (p7 != null) {
            builder.allowPolyglotAccess((PolyglotAccess) p7);
        }
        IOAccess ioAccess = (IOAccess) p8;
        if (p9 != null && !hostServices.isInternalFileSystem(p9)) {
            ioAccess = IOAccess.newBuilder(ioAccess != null ? ioAccess : IOAccess.NONE).allowHostFileAccess(false).fileSystem(p9).build();
        }
        builder.allowIO(ioAccess != null ? ioAccess : p12 ? IOAccess.ALL : IOAccess.NONE);
        builder.allowNativeAccess(p10).allowCreateThread(p11 && p28).allowCreateProcess(p21 != null).allowHostClassLoading(p13);
        builder.allowExperimentalOptions(p14).allowValueSharing(p15);
        if (p27) {
            builder.allowHostClassLookup((className) -> true);
        }
        if (p16 != null) {
            builder.options(p16);
        }
        if (p17 != null) {
            p17.forEach(builder::arguments);
        }
        if (p20 != null) {
            builder.currentWorkingDirectory(Path.of(p20));
        }
        if (p21 != null && !hostServices.isDefaultProcessHandler(p21)) {
            builder.processHandler(p21);
        }
        if (p22 != null) {
            builder.allowEnvironmentAccess((EnvironmentAccess) p22);
        }
        if (p23 != null) {
            builder.environment(p23);
        }
        ZoneId zone = p24 != null ? p24 : p19 != null ? ZoneId.of(p19) : null;
        if (zone != null) {
            builder.timeZone(zone);
        }
        if (p29 != null) {
            builder.logHandler(asHandler(p29));
        }
        Context context = builder.build();
        Object contextReceiver = EnterprisePolyglotImpl.instance.getAPIAccess().getContextReceiver(context);
        holder.hostService.registerContext(contextReceiver, p29);
        long hostContext = p26 != null ? (Long) p26 : 0L;
        if (hostContext != 0L) {
            PolyglotIsolate.registerHSContext(env, state, contextReceiver, hostContext);
        }
        return NativeObjectHandles.create(context);
    }

    /**
     * Evaluates p2, written as {@code <languageId>:<source text>}, in the guest context p1. Null,
     * booleans, strings and numbers come back by value, other values as the guest {@link Value}.
     * p3 and p4 are not used.
     */
    @Override
    public Object parseEval(Object p1, String p2, long p3, boolean p4) {
        int separator = p2.indexOf(':');
        Value value = ((Context) p1).eval(p2.substring(0, separator), p2.substring(separator + 1));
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
     * Creates the instrument with id p2 in the engine of the guest context p1, if not yet created.
     */
    @Override
    public void ensureInstrumentCreated(Object p1, String p2) {
        if (!EnterpriseEngineAccessor.ENGINE.getInstrumentIds().contains(p2)) {
            throw new IllegalArgumentException("No instrument with id " + p2 + " is installed in the polyglot isolate.");
        }
        EnterpriseEngineAccessor.ENGINE.ensureInstrumentCreated(EnterprisePolyglotImpl.instance.getAPIAccess().getContextReceiver(p1), p2);
    }

    /**
     * Dumps the heap of the isolate into a new temporary directory and returns the file path.
     */
    @Override
    public String heapDump(String p1) throws IOException {
        Path file = Files.createTempDirectory("isolate-heap").resolve(p1 + ".hprof");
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
