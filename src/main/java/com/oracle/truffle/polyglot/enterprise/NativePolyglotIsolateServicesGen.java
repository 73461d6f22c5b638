/*
 * Bridges calls to the polyglot isolate services across a JNI boundary. A caller-side proxy,
 * StartPoint, packs each call's arguments, enters the native isolate and invokes a native method.
 * A matching entry point in EndPoint, running inside the isolate, unpacks those arguments and
 * forwards them to the real service object. Primitives, strings and object references travel as
 * JNI parameters, while structured values go into one byte array in a fixed order that the entry
 * point reads back in the same order, so both sides must change together. Exceptions raised in the
 * isolate are serialized with the Throwable marshaller and rethrown on the caller side as the
 * original exception.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

/**
 * Service calls dispatcher.
 */
final class NativePolyglotIsolateServicesGen {

    /**
     * Builds the caller-side proxy for the given isolate and for the handle of the service object
     * living inside that isolate.
     */
    static NativePolyglotIsolateServices createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativePolyglotIsolateServices createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    /**
     * Picks the factory by whether the code runs inside a native image. Both factories construct
     * the same StartPoint, so the check changes only which factory is called, not the type
     * returned.
     */
    static NativePolyglotIsolateServices create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    /**
     * Caller-side proxy. Each override enters the isolate, encodes what cannot travel as a plain
     * JNI argument, and calls its native counterpart with the isolate thread id and this proxy's
     * handle. A ForeignException coming back is turned into the original throwable.
     */
    private static final class StartPoint extends NativePolyglotIsolateServices {

        /**
         * Marshallers for the values carried in the byte payload or returned encoded. Each one
         * must produce the same format that the EndPoint marshaller of the same name decodes,
         * because the two sides agree only pairwise.
         */
        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        /**
         * The four Object marshallers are told apart by the second class passed to
         * lookupMarshaller, so the same Object type gets a distinct encoding for each role.
         */
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        /**
         * Used here only to decode exceptions that crossed the boundary from the isolate.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            // Every marshaller comes from the shared polyglot JNI configuration and is resolved
            // once, when the class initializes.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            // The anonymous TypeLiteral subclass keeps the generic type arguments that a plain
            // Class object would erase, so the marshaller is chosen by the full parameterized map
            // type.
            mapOfStringStringArrayMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {
            });
            mapOfStringStringMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, String>>() {
            });
            objectWithEnvironmentAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = config.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = config.lookupMarshaller(String.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = config.lookupMarshaller(ZoneId.class);
        }

        /**
         * Lazily filled cache proxy. The field is volatile so that a proxy stored by one thread is
         * visible to others. It stays null when the isolate reports no cache, so in that case
         * every call asks the isolate again.
         */
        private volatile IsolateSourceCache sourceCache;

        /**
         * The handle identifies the service object inside the isolate and is sent as nativePeer on
         * every native call.
         */
        StartPoint(final NativeIsolate isolate, final long handle) {
            super(isolate, handle);
        }

        /**
         * Sends the language list, sandbox policy and options as one byte payload. Streams, flags,
         * the message transport, the log handler and the host engine reference go as separate JNI
         * arguments. Returns the long produced by the service's buildEngine inside the isolate.
         */
        @Override
        public long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                        boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, LogHandler logHandler, Object hostEngineReference) {
            long delegateHandle;
            NativeIsolate isolate = getIsolate();
            // enter attaches this thread to the isolate. Its id routes the native call, and the
            // matching leave in the finally block runs even when the call throws.
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ByteArrayBinaryOutput bufferOutput = null;
                int size = 0;
                // Four bytes for the int length prefix of the language array.
                size += 4;
                // Estimates the array's size as its length times the inferred size of its first
                // element; for example, {"js", "python"} counts as 2 times the size of "js". A
                // null or empty array adds nothing. The total is passed as the starting capacity
                // of the output.
                size += (permittedLanguages != null && permittedLanguages.length > 0 ? permittedLanguages.length * stringMarshaller.inferSize(permittedLanguages[0]) : 0);
                size += sandboxPolicyMarshaller.inferSize(sandboxPolicy);
                size += mapOfStringStringMarshaller.inferSize(options);
                bufferOutput = ByteArrayBinaryOutput.create(size);
                // A null array is written as length -1 and an empty one as length 0, so the entry
                // point can rebuild null and empty as distinct values.
                if (permittedLanguages != null) {
                    bufferOutput.writeInt(permittedLanguages.length);
                    for (int i = 0; i < permittedLanguages.length; i++) {
                        stringMarshaller.write(bufferOutput, permittedLanguages[i]);
                    }
                } else {
                    bufferOutput.writeInt(-1);
                }
                // This write order is the read order in EndPoint.buildEngine: length-prefixed
                // languages, then the sandbox policy, then the options.
                sandboxPolicyMarshaller.write(bufferOutput, sandboxPolicy);
                mapOfStringStringMarshaller.write(bufferOutput, options);
                // getArray hands the encoded bytes to the native method as a Java byte array,
                // which the entry point copies into native memory.
                delegateHandle = buildEngine0(isolateThread.getIsolateThreadId(), getHandle(), out, err, in, allowExperimentalOptions, boundEngine, messageInterceptor, logHandler,
                                hostEngineReference, bufferOutput.getArray());
            } catch (ForeignException e) {
                // The isolate raised an exception. It is decoded with the Throwable marshaller and
                // thrown here as its original type.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return delegateHandle;
        }

        /**
         * Creates a context in the isolate. Structured settings are packed into the payload. The
         * engine is passed as its native handle, or 0 when it is null. Every other argument goes
         * as a JNI argument.
         */
        @Override
        public long createContext(Object engine, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean inheritIO, Object polyglotAccess, Object ioAccess,
                        FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions,
                        boolean allowValueSharing, Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages, String timeZoneId, String currentWorkingDirectory,
                        ProcessHandler processHandler, Object environmentAccess, Map<String, String> environment, ZoneId timeZone, long hostThreadId, Object hostContextReference,
                        boolean allowHostLookup, boolean createThreadAllowed, LogHandler logHandler, Object hostCreatorIsolate) {
            long nativeObjectHandle;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ByteArrayBinaryOutput bufferOutput = null;
                int size = 0;
                size += sandboxPolicyMarshaller.inferSize(sandboxPolicy);
                size += objectWithPolyglotAccessByValueMarshaller.inferSize(polyglotAccess);
                size += objectWithIOAccessByValueMarshaller.inferSize(ioAccess);
                size += mapOfStringStringMarshaller.inferSize(options);
                size += mapOfStringStringArrayMarshaller.inferSize(arguments);
                // Length prefix for onlyLanguages, which is sized and encoded like the language
                // list in buildEngine.
                size += 4;
                size += (onlyLanguages != null && onlyLanguages.length > 0 ? onlyLanguages.length * stringMarshaller.inferSize(onlyLanguages[0]) : 0);
                size += objectWithEnvironmentAccessByValueMarshaller.inferSize(environmentAccess);
                size += mapOfStringStringMarshaller.inferSize(environment);
                size += zoneIdMarshaller.inferSize(timeZone);
                bufferOutput = ByteArrayBinaryOutput.create(size);
                // Nine values are written in this fixed order: policy, polyglot access, IO access,
                // options, arguments, onlyLanguages, environment access, environment and time
                // zone. EndPoint.createContext reads them back in the same order, and reordering
                // only one side misdecodes every later field.
                sandboxPolicyMarshaller.write(bufferOutput, sandboxPolicy);
                objectWithPolyglotAccessByValueMarshaller.write(bufferOutput, polyglotAccess);
                objectWithIOAccessByValueMarshaller.write(bufferOutput, ioAccess);
                mapOfStringStringMarshaller.write(bufferOutput, options);
                mapOfStringStringArrayMarshaller.write(bufferOutput, arguments);
                if (onlyLanguages != null) {
                    bufferOutput.writeInt(onlyLanguages.length);
                    for (int i = 0; i < onlyLanguages.length; i++) {
                        stringMarshaller.write(bufferOutput, onlyLanguages[i]);
                    }
                } else {
                    bufferOutput.writeInt(-1);
                }
                objectWithEnvironmentAccessByValueMarshaller.write(bufferOutput, environmentAccess);
                mapOfStringStringMarshaller.write(bufferOutput, environment);
                zoneIdMarshaller.write(bufferOutput, timeZone);
                // A non-null engine must be a NativeObject proxy, or the cast throws
                // ClassCastException. timeZoneId and currentWorkingDirectory travel as JNI strings
                // rather than in the payload, while the ZoneId goes in the payload.
                nativeObjectHandle = createContext0(isolateThread.getIsolateThreadId(), getHandle(), engine != null ? ((NativeObject) engine).getHandle() : 0L, out, err, in, inheritIO,
                                fileSystem, allowNativeAccess, allowCreateThread, allowHostIO, allowHostClassLoading, allowExperimentalOptions, allowValueSharing, timeZoneId,
                                currentWorkingDirectory, processHandler, hostThreadId, hostContextReference, allowHostLookup, createThreadAllowed, logHandler, hostCreatorIsolate,
                                bufferOutput.getArray());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return nativeObjectHandle;
        }

        /**
         * Sends only the context's handle (0 for null) and the instrument id, so no payload buffer
         * is built.
         */
        @Override
        public void ensureInstrumentCreated(Object context, String instrumentId) {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ensureInstrumentCreated0(isolateThread.getIsolateThreadId(), getHandle(), context != null ? ((NativeObject) context).getHandle() : 0L, instrumentId);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Asks the isolate for its source cache on first use and keeps the proxy for later calls.
         * A 0 handle from the isolate yields null, and null is not remembered.
         */
        @Override
        public IsolateSourceCache getSourceCache() {
            IsolateSourceCache res = sourceCache;
            if (res == null) {
                NativeIsolate isolate = getIsolate();
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    long cacheHandle = getSourceCache0(isolateThread.getIsolateThreadId(), getHandle());
                    // Wraps the returned handle in a cache proxy bound to this same isolate.
                    res = cacheHandle != 0 ? NativeIsolateSourceCacheGen.create(getIsolate(), cacheHandle) : null;
                    sourceCache = res;
                } catch (ForeignException e) {
                    throw e.throwOriginalException(throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            }
            return res;
        }

        /**
         * Returns the string produced in the isolate. An IOException raised there comes back
         * through the ForeignException path and is rethrown as an IOException.
         */
        @Override
        public String heapDump(String id) throws IOException {
            String result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                result = heapDump0(isolateThread.getIsolateThreadId(), getHandle(), id);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        /**
         * Passes the host services object as a JNI object reference. The entry point wraps it in a
         * proxy that calls back out of the isolate.
         */
        @Override
        public void initialize(PolyglotHostServices hostServices) {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                initialize0(isolateThread.getIsolateThreadId(), getHandle(), hostServices);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * The boolean comes back directly as the JNI return value, with no decoding.
         */
        @Override
        public boolean isMemoryProtected() {
            boolean result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                result = isMemoryProtected0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        /**
         * Notifies the service inside the isolate. Like every call here it first enters the
         * isolate, so the isolate must still accept threads when this runs.
         */
        @Override
        public void onIsolateTearDown() {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                onIsolateTearDown0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Evaluates code in the given context. The result returns as an encoded byte array and is
         * decoded with the value-receiver marshaller, the counterpart of the encoding done in
         * EndPoint.parseEval.
         */
        @Override
        public Object parseEval(Object context, String code, long hostThreadId, boolean allowHostLookup) {
            Object result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                BinaryInput input = BinaryInput.create(
                                parseEval0(isolateThread.getIsolateThreadId(), getHandle(), context != null ? ((NativeObject) context).getHandle() : 0L, code, hostThreadId, allowHostLookup));
                result = objectWithValueReceiverMarshaller.read(input);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        /**
         * Asks the isolate to collect garbage. Nothing is encoded and nothing is returned.
         */
        @Override
        public void triggerGC() {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                triggerGC0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Native counterparts of the overrides. Under JNI naming for the nested StartPoint class,
         * each name matches a CEntryPoint name in EndPoint, so renaming either side breaks the
         * binding. Every one takes the isolate thread id and the service handle as its first two
         * arguments.
         */
        private static native long buildEngine0(long isolateThreadId, long nativePeer, OutputStream out, OutputStream err, InputStream in, boolean allowExperimentalOptions,
                        boolean boundEngine, MessageTransport messageTransport, LogHandler logHandler, Object hostEngineReference, byte[] array);

        private static native long createContext0(long isolateThreadId, long nativePeer, long nativeObjectHandle, OutputStream out, OutputStream err, InputStream in,
                        boolean inheritIO, FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading,
                        boolean allowExperimentalOptions, boolean allowValueSharing, String timeZoneId, String currentWorkingDirectory, ProcessHandler processHandler, long hostThreadId,
                        Object hostContextReference, boolean allowHostLookup, boolean createThreadAllowed, LogHandler logHandler, Object hostCreatorIsolate, byte[] array);

        private static native void ensureInstrumentCreated0(long isolateThreadId, long nativePeer, long nativeObjectHandle, String instrumentId);

        private static native long getSourceCache0(long isolateThreadId, long nativePeer);

        private static native String heapDump0(long isolateThreadId, long nativePeer, String id) throws IOException;

        private static native void initialize0(long isolateThreadId, long nativePeer, PolyglotHostServices polyglotHostServices);

        private static native boolean isMemoryProtected0(long isolateThreadId, long nativePeer);

        private static native void onIsolateTearDown0(long isolateThreadId, long nativePeer);

        /**
         * Returns the encoded result bytes rather than the value itself.
         */
        private static native byte[] parseEval0(long isolateThreadId, long nativePeer, long nativeObjectHandle, String code, long hostThreadId, boolean allowHostLookup);

        private static native void triggerGC0(long isolateThreadId, long nativePeer);
    }

    /**
     * Callee side inside the isolate. Each static method is a C entry point named as the JNI
     * implementation of one StartPoint native method. It resolves the service from its handle,
     * decodes the payload, wraps host object references in proxies and calls the real service.
     */
    private static final class EndPoint {

        /**
         * The same marshaller set as StartPoint, looked up again here so that decoding uses the
         * formats StartPoint encodes with.
         */
        private static final BinaryMarshaller<Map<String, String[]>> mapOfStringStringArrayMarshaller;
        private static final BinaryMarshaller<Map<String, String>> mapOfStringStringMarshaller;
        private static final BinaryMarshaller<Object> objectWithEnvironmentAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithIOAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithPolyglotAccessByValueMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<ZoneId> zoneIdMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            mapOfStringStringArrayMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {
            });
            mapOfStringStringMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, String>>() {
            });
            objectWithEnvironmentAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.EnvironmentAccessByValue.class);
            objectWithIOAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.IOAccessByValue.class);
            objectWithPolyglotAccessByValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.PolyglotAccessByValue.class);
            objectWithValueReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.ValueReceiver.class);
            sandboxPolicyMarshaller = config.lookupMarshaller(SandboxPolicy.class);
            stringMarshaller = config.lookupMarshaller(String.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            zoneIdMarshaller = config.lookupMarshaller(ZoneId.class);
        }

        /**
         * The symbol is the JNI name of StartPoint.buildEngine0, with _00024 encoding the $ of the
         * nested class name. The include supplier decides whether this entry point is built into
         * the image. clazz is not read, and isolateThreadId selects the isolate thread the call
         * runs on.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_buildEngine0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long buildEngine(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, JObject out, JObject err, JObject in, boolean allowExperimentalOptions, boolean boundEngine, JObject messageTransport,
                        JObject handler, JObject hostEngineReference, JByteArray buffer) {
            // The method scope is a try-with-resources resource, so it is closed on every exit,
            // including the exception path.
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::buildEngine", jniEnv)) {
                // delegateHandle is the value StartPoint sent as nativePeer. It resolves to the
                // service object registered in this isolate.
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Small payloads are decoded from a stack buffer, larger ones from malloc'ed memory.
                int bufferSize = 256 * 3;
                CCharPointer data = StackValue.get(bufferSize);
                int arrayLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                // A 500-byte payload fits the 768-byte stack buffer. A 1000-byte payload gets a
                // malloc'ed block of exactly 1000 bytes, which the finally block below frees.
                boolean heap = arrayLength > bufferSize;
                if (heap) {
                    data = UnmanagedMemory.malloc(arrayLength);
                }
                try {
                    // Copies the whole Java byte array into native memory before any decoding
                    // starts.
                    JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, arrayLength, data);
                    BinaryInput input = BinaryInput.create(data, arrayLength);
                    String[] permittedLanguages;
                    // -1 marks a null array, matching the StartPoint encoding; any other value is
                    // the element count.
                    int permittedLanguagesLength = input.readInt();
                    if (permittedLanguagesLength != -1) {
                        permittedLanguages = new String[permittedLanguagesLength];
                        for (int i = 0; i < permittedLanguagesLength; i++) {
                            permittedLanguages[i] = stringMarshaller.read(input);
                        }
                    } else {
                        permittedLanguages = null;
                    }
                    // Reads follow the write order of StartPoint.buildEngine. Each read advances
                    // the input past the previous field.
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(input);
                    Map<String, String> options = mapOfStringStringMarshaller.read(input);
                    // Each non-null host reference is wrapped in a proxy that calls back through
                    // JNI, and a null reference becomes null. hostEngineReference is forwarded as
                    // its raw reference value, not as a proxy.
                    return services.buildEngine(permittedLanguages, sandboxPolicy,
                                    out.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, out), jniEnv) : null,
                                    err.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, err), jniEnv) : null,
                                    in.isNonNull() ? HSInputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, in), jniEnv) : null,
                                    options, allowExperimentalOptions, boundEngine,
                                    messageTransport.isNonNull() ? HSMessageTransportGen.createNativeToHS(jniEnv, messageTransport) : null,
                                    handler.isNonNull() ? HSLogHandlerGen.createNativeToHS(new HSPolyglotObject(jniEnv, handler), jniEnv) : null,
                                    hostEngineReference.rawValue());
                } finally {
                    // Only the malloc'ed block is freed; the stack buffer goes away with the
                    // frame.
                    if (heap) {
                        UnmanagedMemory.free(data);
                    }
                }
            } catch (Throwable t) {
                // Serializes the throwable and raises it as a pending JNI exception for StartPoint
                // to rethrow. The 0 is only a return placeholder, because the caller's native call
                // throws instead of returning it.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * Entry point for StartPoint.createContext0. It uses a 2304-byte stack buffer (256 times
         * 9) and falls back to malloc for larger payloads.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_createContext0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long createContext(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JObject out, JObject err, JObject in, boolean inheritIO, JObject fileSystem, boolean allowNativeAccess,
                        boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions, boolean allowValueSharing, JString timeZoneId,
                        JString currentWorkingDirectory, JObject processHandler, long hostThreadId, JObject hostContextReference, boolean allowHostLookup, boolean createThreadAllowed,
                        JObject logHandler, JObject hostCreatorIsolate, JByteArray buffer) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::createContext", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Small payloads are decoded from a stack buffer, larger ones from malloc'ed memory.
                int bufferSize = 256 * 9;
                CCharPointer data = StackValue.get(bufferSize);
                int arrayLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                boolean heap = arrayLength > bufferSize;
                if (heap) {
                    data = UnmanagedMemory.malloc(arrayLength);
                }
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, arrayLength, data);
                    BinaryInput input = BinaryInput.create(data, arrayLength);
                    // Decoding mirrors StartPoint.createContext field by field. Reading one field
                    // out of order would shift every value after it.
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(input);
                    Object polyglotAccess = objectWithPolyglotAccessByValueMarshaller.read(input);
                    Object ioAccess = objectWithIOAccessByValueMarshaller.read(input);
                    Map<String, String> options = mapOfStringStringMarshaller.read(input);
                    Map<String, String[]> arguments = mapOfStringStringArrayMarshaller.read(input);
                    String[] onlyLanguages;
                    int onlyLanguagesLength = input.readInt();
                    if (onlyLanguagesLength != -1) {
                        onlyLanguages = new String[onlyLanguagesLength];
                        for (int i = 0; i < onlyLanguagesLength; i++) {
                            onlyLanguages[i] = stringMarshaller.read(input);
                        }
                    } else {
                        onlyLanguages = null;
                    }
                    Object environmentAccess = objectWithEnvironmentAccessByValueMarshaller.read(input);
                    Map<String, String> environment = mapOfStringStringMarshaller.read(input);
                    ZoneId timeZone = zoneIdMarshaller.read(input);
                    // The engine handle is resolved back to the engine object, and JNI strings
                    // become Java strings. The streams, file system, process handler and log
                    // handler become proxies when non-null. The two host references go through as
                    // raw values.
                    return services.createContext(NativeObjectHandles.resolve(nativeObjectHandle, Object.class),
                                    sandboxPolicy,
                                    out.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, out), jniEnv) : null,
                                    err.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, err), jniEnv) : null,
                                    in.isNonNull() ? HSInputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, in), jniEnv) : null,
                                    inheritIO,
                                    polyglotAccess,
                                    ioAccess,
                                    fileSystem.isNonNull() ? HSFileSystemGen.createNativeToHS(jniEnv, fileSystem) : null,
                                    allowNativeAccess, allowCreateThread, allowHostIO, allowHostClassLoading, allowExperimentalOptions, allowValueSharing,
                                    options,
                                    arguments,
                                    onlyLanguages,
                                    JNIUtil.createString(jniEnv, timeZoneId),
                                    JNIUtil.createString(jniEnv, currentWorkingDirectory),
                                    processHandler.isNonNull() ? HSProcessHandlerGen.createNativeToHS(jniEnv, processHandler) : null,
                                    environmentAccess,
                                    environment,
                                    timeZone,
                                    hostThreadId,
                                    hostContextReference.rawValue(),
                                    allowHostLookup, createThreadAllowed,
                                    logHandler.isNonNull() ? HSLogHandlerGen.createNativeToHS(new HSPolyglotObject(jniEnv, logHandler), jniEnv) : null,
                                    hostCreatorIsolate.rawValue());
                } finally {
                    if (heap) {
                        UnmanagedMemory.free(data);
                    }
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * No payload is involved: the context handle is resolved and the instrument id is
         * converted from a JNI string.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_ensureInstrumentCreated0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void ensureInstrumentCreated(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JString instrumentId) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::ensureInstrumentCreated", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                services.ensureInstrumentCreated(NativeObjectHandles.resolve(nativeObjectHandle, Object.class),
                                JNIUtil.createString(jniEnv, instrumentId));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_getSourceCache0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getSourceCache(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::getSourceCache", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Registers the cache object in the handle table and returns its handle.
                // StartPoint wraps that handle in a proxy and turns a 0 into null.
                return NativeObjectHandles.create(services.getSourceCache());
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * This method returns an object, so the scope is kept in a variable. The result is stored
         * on the scope and read back after the try-with-resources has closed it.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_heapDump0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static JString heapDump(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, JString id) {
            JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::heapDump", jniEnv);
            try (JNIMethodScope scopeToClose = scope) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Converts the id to a Java string, runs the dump, and converts the returned
                // string into a JNI string for the caller.
                JString result = JNIUtil.createHSString(jniEnv, services.heapDump(JNIUtil.createString(jniEnv, id)));
                scope.setObjectResult(result);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure the stored result is a null pointer, so the return below still reads
                // a value while the pending exception carries the error.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_initialize0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void initialize(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, JObject hostServices) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::initialize", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // A non-null host services reference becomes a proxy that calls back through JNI;
                // null is passed on as null.
                services.initialize(hostServices.isNonNull() ? HSPolyglotHostServicesGen.createNativeToHS(jniEnv, hostServices) : null);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_isMemoryProtected0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isMemoryProtected(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::isMemoryProtected", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                return services.isMemoryProtected();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // false is only a placeholder; the pending JNI exception reaches the caller
                // instead.
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_onIsolateTearDown0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void onIsolateTearDown(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::onIsolateTearDown", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Forwards the teardown notice to the resolved service; any exception is sent back
                // like in the other entry points.
                services.onIsolateTearDown();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_parseEval0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static JByteArray parseEval(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JString code, long hostThreadId, boolean allowHostLookup) {
            JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::parseEval", jniEnv);
            try (JNIMethodScope scopeToClose = scope) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Results of up to 256 encoded bytes are written to a stack buffer, and larger
                // ones to an output allocated at the inferred size. For example, an inferred size
                // of 100 uses the stack, while 300 allocates 300 bytes.
                int bufferSize = 256;
                CCharPointer data = StackValue.get(bufferSize);
                Object res = services.parseEval(NativeObjectHandles.resolve(nativeObjectHandle, Object.class),
                                JNIUtil.createString(jniEnv, code), hostThreadId, allowHostLookup);
                int size = 0;
                size += objectWithValueReceiverMarshaller.inferSize(res);
                // The output is closed by this try-with-resources after the copy, so its memory is
                // not used past this block.
                try (BinaryOutput.CCharPointerBinaryOutput output = size > bufferSize ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(data, bufferSize,
                                false)) {
                    objectWithValueReceiverMarshaller.write(output, res);
                    // Copies only the bytes actually written, measured by the position, not the
                    // buffer capacity, into a new Java byte array.
                    int outputSize = output.getPosition();
                    JByteArray result = JNIUtil.NewByteArray(jniEnv, outputSize);
                    JNIUtil.SetByteArrayRegion(jniEnv, result, 0, outputSize, output.getAddress());
                    scope.setObjectResult(result);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure a null array is recorded as the result, and StartPoint sees the
                // pending exception instead.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_triggerGC0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void triggerGC(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::triggerGC", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Forwards the GC request to the resolved service.
                services.triggerGC();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }
}
