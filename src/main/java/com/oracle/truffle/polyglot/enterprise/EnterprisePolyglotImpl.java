/*
 * Sits in the polyglot implementation chain and decides, for each engine, whether it runs in the
 * host or in a separate native-image isolate. Without SpawnIsolate, buildEngine forwards every
 * argument to getNext(). Otherwise it validates the isolate options, turns the heap size and the
 * IsolateOption entries into isolate arguments, and spawns an isolate through IsolateLauncher. It
 * then creates the guest services there, builds the engine inside the isolate, and wraps the
 * returned handle in a host engine object. The dispatch objects such engines use are created
 * lazily and cached per instance. IsolateLauncher keeps one launcher isolate for all spawns,
 * guarded by its class lock.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObjectArray;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.Isolate;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.Isolates;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.MessageTransport;

/**
 * The polyglot implementation in front of the core one. It adds the isolate engine options to every
 * engine; an engine that asks for an isolate ({@code engine.SpawnIsolate}) is built in a polyglot
 * isolate of the library named by {@code engine.IsolateLibrary}, every other engine goes to the next
 * implementation unchanged.
 */
public final class EnterprisePolyglotImpl extends AbstractPolyglotImpl {

    /**
     * The rest of the key after this prefix becomes the name of an -XX isolate argument.
     */
    private static final String ISOLATE_OPTION_PREFIX = "engine.IsolateOption.";

    /**
     * The instance loaded by the polyglot API, in the host and in the isolate.
     */
    static EnterprisePolyglotImpl instance;

    /**
     * Volatile fields filled lazily by the getters below. In a race two objects may be created,
     * and the field keeps whichever was written last.
     */
    private volatile NativeEngineDispatch engineDispatch;
    private volatile AbstractInstrumentDispatch hostInstrumentDispatch;
    private volatile AbstractLanguageDispatch hostLanguageDispatch;
    private volatile AbstractExecutionListenerDispatch executionListenerDispatch;
    private volatile AbstractExecutionEventDispatch executionEventDispatch;

    /**
     * Each construction records itself in the static instance, replacing any earlier one.
     */
    public EnterprisePolyglotImpl() {
        instance = this;
    }

    @Override
    public int getPriority() {
        return 10;
    }

    /**
     * The Truffle version this module is built for; the polyglot API checks it against its own.
     */
    @Override
    public String getTruffleVersion() {
        return "23.1.2";
    }

    @Override
    protected OptionDescriptors createEngineOptionDescriptors() {
        return new EnterpriseEngineOptionsOptionDescriptors();
    }

    @Override
    public Object buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, Object logHandler, Object hostLanguage, boolean hostLanguageOnly,
                    boolean registerInActiveEngines, Object polyglotHostService) {
        // A missing key means "false". A present value goes through the option type, so a
        // malformed value throws IllegalArgumentException even on this path. "js,python" spawns an
        // isolate.
        if (!EnterpriseEngineOptions.spawnsIsolate(optionValue(options, EnterpriseEngineOptions.SpawnIsolate, "engine.SpawnIsolate"))) {
            return getNext().buildEngine(permittedLanguages, sandboxPolicy, out, err, in, options, allowExperimentalOptions, boundEngine, messageInterceptor, logHandler, hostLanguage,
                            hostLanguageOnly, registerInActiveEngines, polyglotHostService);
        }
        String library = optionValue(options, EnterpriseEngineOptions.IsolateLibrary, "engine.IsolateLibrary");
        // For example "64MB" becomes 67108864 bytes; any size below 32MB is rejected by parseSize.
        long maxMemory = optionValue(options, EnterpriseEngineOptions.MaxIsolateMemory, "engine.MaxIsolateMemory");
        // only checked, before the isolate is spawned; the guest engine gets them with the other options
        optionValue(options, EnterpriseEngineOptions.HostCallStackHeadRoom, "engine.HostCallStackHeadRoom");
        optionValue(options, EnterpriseEngineOptions.UntrustedCodeMitigation, "engine.UntrustedCodeMitigation");
        boolean memoryProtection = optionValue(options, EnterpriseEngineOptions.IsolateMemoryProtection, "engine.IsolateMemoryProtection");
        List<String> isolateArguments = new ArrayList<>();
        // 0 means not set, so no heap argument is passed.
        if (maxMemory != 0) {
            isolateArguments.add("-XX:MaxHeapSize=" + maxMemory);
        }
        for (Map.Entry<String, String> e : options.entrySet()) {
            if (e.getKey().startsWith(ISOLATE_OPTION_PREFIX)) {
                String name = e.getKey().substring(ISOLATE_OPTION_PREFIX.length());
                String value = e.getValue();
                // IsolateOption.X=true becomes -XX:+X, =false becomes -XX:-X, and =10 becomes
                // -XX:X=10.
                isolateArguments.add(value.equals("true") || value.equals("false") ? "-XX:" + (value.equals("true") ? "+" : "-") + name : "-XX:" + name + "=" + value);
            }
        }
        // The library test comes after all option values are converted, so a malformed value is
        // reported before a missing library.
        if (library == null) {
            throw new IllegalArgumentException("The option engine.SpawnIsolate=" + options.get("engine.SpawnIsolate") +
                            " needs a polyglot isolate library, but engine.IsolateLibrary is not set. Set engine.IsolateLibrary to the path of the isolate library.");
        }
        // Throws IllegalArgumentException when the path is not a file or cannot be loaded as an
        // isolate library.
        NativeIsolate isolate = IsolateLauncher.spawn(library, isolateArguments.toArray(new String[0]), memoryProtection);
        try {
            // From here on the isolate exists, so any failure shuts it down in the catch below
            // before the exception is rethrown.
            NativePolyglotIsolateServices services = NativePolyglotIsolateServicesGen.create(isolate, IsolateLauncher.createServices(isolate));
            HostPolyglotHostServices hostServices = new HostPolyglotHostServices(this);
            services.initialize(hostServices);
            long engineHandle = services.buildEngine(permittedLanguages, sandboxPolicy, out, err, in, options, allowExperimentalOptions, boundEngine, messageInterceptor,
                            (LogHandler) logHandler, null);
            // The host services get the engine handle only once buildEngine has returned it.
            hostServices.engineHandle = engineHandle;
            // The host engine pairs the isolate, the guest engine handle and the services that
            // reach it.
            return getAPIAccess().newEngine(getEngineDispatch(), new NativeEngineDispatch.IsolateEngine(isolate, engineHandle, services, boundEngine), registerInActiveEngines);
        } catch (Throwable t) {
            isolate.shutdown();
            throw t;
        }
    }

    /**
     * A missing key gives the default; a present value is converted by the key's option type,
     * which throws IllegalArgumentException for an invalid value.
     */
    private static <T> T optionValue(Map<String, String> options, OptionKey<T> key, String name) {
        String value = options.get(name);
        return value == null ? key.getDefaultValue() : key.getType().convert(value);
    }

    NativeEngineDispatch getEngineDispatch() {
        NativeEngineDispatch res = engineDispatch;
        if (res == null) {
            engineDispatch = res = NativeEngineDispatchGen.create(this);
        }
        return res;
    }

    AbstractInstrumentDispatch getHostInstrumentDispatch() {
        AbstractInstrumentDispatch res = hostInstrumentDispatch;
        if (res == null) {
            hostInstrumentDispatch = res = NativeInstrumentDispatchGen.create(this);
        }
        return res;
    }

    AbstractLanguageDispatch getHostLanguageDispatch() {
        AbstractLanguageDispatch res = hostLanguageDispatch;
        if (res == null) {
            hostLanguageDispatch = res = NativeLanguageDispatchGen.create(this);
        }
        return res;
    }

    AbstractExecutionListenerDispatch getExecutionListenerDispatch() {
        AbstractExecutionListenerDispatch res = executionListenerDispatch;
        if (res == null) {
            executionListenerDispatch = res = NativeExecutionListenerDispatchGen.create(this);
        }
        return res;
    }

    AbstractExecutionEventDispatch getExecutionEventDispatch() {
        AbstractExecutionEventDispatch res = executionEventDispatch;
        if (res == null) {
            executionEventDispatch = res = NativeExecutionEventDispatchGen.create(this);
        }
        return res;
    }

    /**
     * Loads the isolate library and creates its isolates. The library exports the natives below as
     * the entry points of {@link EndPoint}. A launcher isolate, created once, spawns every engine
     * isolate, because only code running in an isolate can pass arguments to a new one.
     */
    static final class IsolateLauncher {

        /**
         * Rebuilds exceptions thrown inside an isolate so they can be rethrown in the host.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Created on the first spawn and then reused; it is only accessed inside the synchronized
         * spawn.
         */
        private static NativeIsolate launcher;

        private IsolateLauncher() {
        }

        /**
         * Synchronized so that loading the library and creating the launcher happen one thread at
         * a time.
         */
        static synchronized NativeIsolate spawn(String library, String[] isolateArguments, boolean memoryProtection) {
            // A relative path is resolved against the current working directory before the file
            // check.
            Path path = Path.of(library).toAbsolutePath();
            if (!Files.isRegularFile(path)) {
                throw new IllegalArgumentException("The polyglot isolate library " + path + " given by engine.IsolateLibrary does not exist or is not a file.");
            }
            long isolateId;
            try {
                // System.load runs on every spawn, and the launcher is created only on the first
                // one.
                System.load(path.toString());
                if (launcher == null) {
                    // createIsolate0 returns an isolate thread id, and getIsolate0 maps it to the
                    // id of its isolate.
                    launcher = NativeIsolate.forIsolateId(getIsolate0(createIsolate0()), PolyglotJNIConfig.getInstance());
                }
                // Leaving in finally detaches the thread even when spawning fails.
                NativeIsolateThread thread = launcher.enter();
                try {
                    isolateId = spawnIsolate0(thread.getIsolateThreadId(), isolateArguments, memoryProtection);
                } finally {
                    thread.leave();
                }
            } catch (UnsatisfiedLinkError e) {
                // Raised when the file cannot be loaded or lacks the expected native entry points.
                throw new IllegalArgumentException("The file " + path + " given by engine.IsolateLibrary is not a loadable polyglot isolate library: " + e.getMessage(), e);
            } catch (ForeignException e) {
                // An exception thrown inside the isolate is rethrown in the host as the original
                // exception.
                throw e.throwOriginalException(throwableMarshaller);
            }
            return NativeIsolate.forIsolateId(isolateId, PolyglotJNIConfig.getInstance());
        }

        /**
         * Returns the handle of a GuestPolyglotIsolateServices object created inside the given
         * isolate.
         */
        static long createServices(NativeIsolate isolate) {
            NativeIsolateThread thread = isolate.enter();
            try {
                return createServices0(thread.getIsolateThreadId());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native long createIsolate0();

        private static native long getIsolate0(long isolateThreadId);

        private static native long spawnIsolate0(long isolateThreadId, String[] isolateArguments, boolean memoryProtection);

        private static native long createServices0(long isolateThreadId);

        /**
         * Native-image entry points implementing IsolateLauncher's natives. Their names follow JNI
         * symbol mangling, where _00024 stands for '$', and they are built in only when
         * PolyglotIsolateGuestFeatureEnabled applies.
         */
        private static final class EndPoint {

            @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_EnterprisePolyglotImpl_00024IsolateLauncher_createIsolate0", builtin = CEntryPoint.Builtin.CREATE_ISOLATE, //
                            include = PolyglotIsolateGuestFeatureEnabled.class)
            static native IsolateThread createIsolate(JNIEnv jniEnv, JClass clazz);

            @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_EnterprisePolyglotImpl_00024IsolateLauncher_getIsolate0", builtin = CEntryPoint.Builtin.GET_ISOLATE, //
                            include = PolyglotIsolateGuestFeatureEnabled.class)
            static native Isolate getIsolate(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext IsolateThread isolateThread);

            @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_EnterprisePolyglotImpl_00024IsolateLauncher_spawnIsolate0", include = PolyglotIsolateGuestFeatureEnabled.class)
            @SuppressWarnings("unused")
            static long spawnIsolate(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext long isolateThreadId, JObjectArray isolateArguments, boolean memoryProtection) {
                // The scope ties this call to the JNI environment the host passed in.
                try (JNIMethodScope scope = new JNIMethodScope("EnterprisePolyglotImpl::spawnIsolate", jniEnv)) {
                    Isolates.CreateIsolateParameters.Builder builder = new Isolates.CreateIsolateParameters.Builder();
                    int length = JNIUtil.GetArrayLength(jniEnv, isolateArguments);
                    for (int i = 0; i < length; i++) {
                        // Each Java string of the argument array is converted and appended as an
                        // isolate argument, in order.
                        builder.appendArgument(JNIUtil.createString(jniEnv, (JString) JNIUtil.GetObjectArrayElement(jniEnv, isolateArguments, i)));
                    }
                    if (memoryProtection) {
                        // With memory protection, the new isolate gets its own protection domain.
                        builder.setProtectionDomain(Isolates.ProtectionDomain.NEW_DOMAIN);
                    }
                    // The raw isolate value is returned to the host as the isolate id.
                    return Isolates.getIsolate(Isolates.createIsolate(builder.build())).rawValue();
                } catch (Throwable t) {
                    // The failure becomes a pending JNI exception in the host, so the 0 returned
                    // is never used as an id.
                    ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                    return 0L;
                }
            }

            @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_EnterprisePolyglotImpl_00024IsolateLauncher_createServices0", include = PolyglotIsolateGuestFeatureEnabled.class)
            @SuppressWarnings("unused")
            static long createServices(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext long isolateThreadId) {
                try (JNIMethodScope scope = new JNIMethodScope("EnterprisePolyglotImpl::createServices", jniEnv)) {
                    // The host receives a handle to the services object, not the object itself.
                    return NativeObjectHandles.create(new GuestPolyglotIsolateServices());
                } catch (Throwable t) {
                    ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                    return 0L;
                }
            }
        }
    }
}
