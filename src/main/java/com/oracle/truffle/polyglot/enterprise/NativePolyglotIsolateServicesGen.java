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

    static NativePolyglotIsolateServices createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativePolyglotIsolateServices createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativePolyglotIsolateServices create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    private static final class StartPoint extends NativePolyglotIsolateServices {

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

        private volatile IsolateSourceCache sourceCache;

        StartPoint(final NativeIsolate isolate, final long handle) {
            super(isolate, handle);
        }

        @Override
        public long buildEngine(String[] arg0, SandboxPolicy arg1, OutputStream arg2, OutputStream arg3, InputStream arg4, Map<String, String> arg5, boolean arg6, boolean arg7,
                        MessageTransport arg8, LogHandler arg9, Object arg10) {
            long delegateHandle;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ByteArrayBinaryOutput bufferOutput = null;
                int size = 0;
                size += 4;
                size += (arg0 != null && arg0.length > 0 ? arg0.length * stringMarshaller.inferSize(arg0[0]) : 0);
                size += sandboxPolicyMarshaller.inferSize(arg1);
                size += mapOfStringStringMarshaller.inferSize(arg5);
                bufferOutput = ByteArrayBinaryOutput.create(size);
                if (arg0 != null) {
                    bufferOutput.writeInt(arg0.length);
                    for (int i = 0; i < arg0.length; i++) {
                        stringMarshaller.write(bufferOutput, arg0[i]);
                    }
                } else {
                    bufferOutput.writeInt(-1);
                }
                sandboxPolicyMarshaller.write(bufferOutput, arg1);
                mapOfStringStringMarshaller.write(bufferOutput, arg5);
                delegateHandle = buildEngine0(isolateThread.getIsolateThreadId(), getHandle(), arg2, arg3, arg4, arg6, arg7, arg8, arg9, arg10, bufferOutput.getArray());
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return delegateHandle;
        }

        @Override
        public long createContext(Object arg0, SandboxPolicy arg1, OutputStream arg2, OutputStream arg3, InputStream arg4, boolean arg5, Object arg6, Object arg7,
                        FileSystem arg8, boolean arg9, boolean arg10, boolean arg11, boolean arg12, boolean arg13, boolean arg14, Map<String, String> arg15,
                        Map<String, String[]> arg16, String[] arg17, String arg18, String arg19, ProcessHandler arg20, Object arg21, Map<String, String> arg22, ZoneId arg23,
                        long arg24, Object arg25, boolean arg26, boolean arg27, LogHandler arg28, Object arg29) {
            long nativeObjectHandle;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ByteArrayBinaryOutput bufferOutput = null;
                int size = 0;
                size += sandboxPolicyMarshaller.inferSize(arg1);
                size += objectWithPolyglotAccessByValueMarshaller.inferSize(arg6);
                size += objectWithIOAccessByValueMarshaller.inferSize(arg7);
                size += mapOfStringStringMarshaller.inferSize(arg15);
                size += mapOfStringStringArrayMarshaller.inferSize(arg16);
                size += 4;
                size += (arg17 != null && arg17.length > 0 ? arg17.length * stringMarshaller.inferSize(arg17[0]) : 0);
                size += objectWithEnvironmentAccessByValueMarshaller.inferSize(arg21);
                size += mapOfStringStringMarshaller.inferSize(arg22);
                size += zoneIdMarshaller.inferSize(arg23);
                bufferOutput = ByteArrayBinaryOutput.create(size);
                sandboxPolicyMarshaller.write(bufferOutput, arg1);
                objectWithPolyglotAccessByValueMarshaller.write(bufferOutput, arg6);
                objectWithIOAccessByValueMarshaller.write(bufferOutput, arg7);
                mapOfStringStringMarshaller.write(bufferOutput, arg15);
                mapOfStringStringArrayMarshaller.write(bufferOutput, arg16);
                if (arg17 != null) {
                    bufferOutput.writeInt(arg17.length);
                    for (int i = 0; i < arg17.length; i++) {
                        stringMarshaller.write(bufferOutput, arg17[i]);
                    }
                } else {
                    bufferOutput.writeInt(-1);
                }
                objectWithEnvironmentAccessByValueMarshaller.write(bufferOutput, arg21);
                mapOfStringStringMarshaller.write(bufferOutput, arg22);
                zoneIdMarshaller.write(bufferOutput, arg23);
                nativeObjectHandle = createContext0(isolateThread.getIsolateThreadId(), getHandle(), arg0 != null ? ((NativeObject) arg0).getHandle() : 0L, arg2, arg3, arg4, arg5, arg8, arg9,
                                arg10, arg11, arg12, arg13, arg14, arg18, arg19, arg20, arg24, arg25, arg26,
                                arg27, arg28, arg29, bufferOutput.getArray());
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return nativeObjectHandle;
        }

        @Override
        public void ensureInstrumentCreated(Object arg0, String arg1) {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                ensureInstrumentCreated0(isolateThread.getIsolateThreadId(), getHandle(), arg0 != null ? ((NativeObject) arg0).getHandle() : 0L, arg1);
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public IsolateSourceCache getSourceCache() {
            IsolateSourceCache res = sourceCache;
            if (res == null) {
                NativeIsolate isolate = getIsolate();
                NativeIsolateThread isolateThread = isolate.enter();
                try {
                    long cacheHandle = getSourceCache0(isolateThread.getIsolateThreadId(), getHandle());
                    res = cacheHandle != 0 ? NativeIsolateSourceCacheGen.create(getIsolate(), cacheHandle) : null;
                    sourceCache = res;
                } catch (ForeignException getIE) {
                    throw getIE.throwOriginalException(throwableMarshaller);
                } finally {
                    isolateThread.leave();
                }
            }
            return res;
        }

        @Override
        public String heapDump(String arg0) throws IOException {
            String result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                result = heapDump0(isolateThread.getIsolateThreadId(), getHandle(), arg0);
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        @Override
        public void initialize(PolyglotHostServices arg0) {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                initialize0(isolateThread.getIsolateThreadId(), getHandle(), arg0);
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public boolean isMemoryProtected() {
            boolean result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                result = isMemoryProtected0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        @Override
        public void onIsolateTearDown() {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                onIsolateTearDown0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public Object parseEval(Object arg0, String arg1, long arg2, boolean arg3) {
            Object result;
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                BinaryInput input = BinaryInput.create(
                                parseEval0(isolateThread.getIsolateThreadId(), getHandle(), arg0 != null ? ((NativeObject) arg0).getHandle() : 0L, arg1, arg2, arg3));
                result = objectWithValueReceiverMarshaller.read(input);
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
            return result;
        }

        @Override
        public void triggerGC() {
            NativeIsolate isolate = getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                triggerGC0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException getIE) {
                throw getIE.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        private static native long buildEngine0(long isolateThreadId, long nativePeer, OutputStream outputStream, OutputStream outputStream1, InputStream inputStream, boolean booleanParam,
                        boolean booleanParam1, MessageTransport messageTransport, LogHandler logHandler, Object hostParam, byte[] array);

        private static native long createContext0(long isolateThreadId, long nativePeer, long hostParam, OutputStream outputStream, OutputStream outputStream1, InputStream inputStream,
                        boolean booleanParam, FileSystem fileSystem, boolean booleanParam1, boolean booleanParam2, boolean booleanParam3, boolean booleanParam4, boolean booleanParam5,
                        boolean booleanParam6, String string, String string1, ProcessHandler processHandler, long longParam, Object guestParam, boolean booleanParam7, boolean booleanParam8,
                        LogHandler logHandler, Object hostParam1, byte[] array);

        private static native void ensureInstrumentCreated0(long isolateThreadId, long nativePeer, long hostParam, String string);

        private static native long getSourceCache0(long isolateThreadId, long nativePeer);

        private static native String heapDump0(long isolateThreadId, long nativePeer, String string) throws IOException;

        private static native void initialize0(long isolateThreadId, long nativePeer, PolyglotHostServices polyglotHostServices);

        private static native boolean isMemoryProtected0(long isolateThreadId, long nativePeer);

        private static native void onIsolateTearDown0(long isolateThreadId, long nativePeer);

        private static native byte[] parseEval0(long isolateThreadId, long nativePeer, long hostParam, String string, long longParam, boolean booleanParam);

        private static native void triggerGC0(long isolateThreadId, long nativePeer);
    }

    private static final class EndPoint {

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

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_buildEngine0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long buildEngine(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, JObject out, JObject err, JObject in, boolean replaceOut, boolean replaceErr, JObject messageTransport, JObject handler,
                        JObject creatorIsolate, JByteArray buffer) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::buildEngine", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                // Small payloads are decoded from a stack buffer, larger ones from malloc'ed memory.
                int bufferSize = 256 * 3;
                CCharPointer data = StackValue.get(bufferSize);
                int arrayLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                boolean heap = arrayLength > bufferSize;
                if (heap) {
                    data = UnmanagedMemory.malloc(arrayLength);
                }
                try {
                    JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, arrayLength, data);
                    BinaryInput input = BinaryInput.create(data, arrayLength);
                    String[] bidArgs;
                    int bidsLength = input.readInt();
                    if (bidsLength != -1) {
                        bidArgs = new String[bidsLength];
                        for (int i = 0; i < bidsLength; i++) {
                            bidArgs[i] = stringMarshaller.read(input);
                        }
                    } else {
                        bidArgs = null;
                    }
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(input);
                    Map<String, String> map = mapOfStringStringMarshaller.read(input);
                    return services.buildEngine(bidArgs, sandboxPolicy,
                                    out.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, out), jniEnv) : null,
                                    err.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, err), jniEnv) : null,
                                    in.isNonNull() ? HSInputStreamGen.createNativeToHS(new HSPolyglotObject(jniEnv, in), jniEnv) : null,
                                    map, replaceOut, replaceErr,
                                    messageTransport.isNonNull() ? HSMessageTransportGen.createNativeToHS(jniEnv, messageTransport) : null,
                                    handler.isNonNull() ? HSLogHandlerGen.createNativeToHS(new HSPolyglotObject(jniEnv, handler), jniEnv) : null,
                                    creatorIsolate.rawValue());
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

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_createContext0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static long createContext(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JObject out, JObject err, JObject in, boolean inheritIO, JObject fileSystem, boolean allowNativeAccess,
                        boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions, boolean allowValueSharing, JString timeZone,
                        JString currentWorkingDirectory, JObject processHandler, long threadRef, JObject contextThreadLocal, boolean hostLookupAllowed, boolean createThreadAllowed, JObject logHandler,
                        JObject hostCreatorIsolate, JByteArray buffer) {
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
                    SandboxPolicy sandboxPolicy = sandboxPolicyMarshaller.read(input);
                    Object polyglotAccess = objectWithPolyglotAccessByValueMarshaller.read(input);
                    Object ioAccess = objectWithIOAccessByValueMarshaller.read(input);
                    Map<String, String> stringStringMap = mapOfStringStringMarshaller.read(input);
                    Map<String, String[]> stringStringArrayMap = mapOfStringStringArrayMarshaller.read(input);
                    String[] stringArray;
                    int indexableElementsLength = input.readInt();
                    if (indexableElementsLength != -1) {
                        stringArray = new String[indexableElementsLength];
                        for (int i = 0; i < indexableElementsLength; i++) {
                            stringArray[i] = stringMarshaller.read(input);
                        }
                    } else {
                        stringArray = null;
                    }
                    Object environmentAccess = objectWithEnvironmentAccessByValueMarshaller.read(input);
                    Map<String, String> stringStringMap1 = mapOfStringStringMarshaller.read(input);
                    ZoneId zoneId1 = zoneIdMarshaller.read(input);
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
                                    stringStringMap,
                                    stringStringArrayMap,
                                    stringArray,
                                    JNIUtil.createString(jniEnv, timeZone),
                                    JNIUtil.createString(jniEnv, currentWorkingDirectory),
                                    processHandler.isNonNull() ? HSProcessHandlerGen.createNativeToHS(jniEnv, processHandler) : null,
                                    environmentAccess,
                                    stringStringMap1,
                                    zoneId1,
                                    threadRef,
                                    contextThreadLocal.rawValue(),
                                    hostLookupAllowed, createThreadAllowed,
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

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_ensureInstrumentCreated0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void ensureInstrumentCreated(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JString simpleName) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::ensureInstrumentCreated", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                services.ensureInstrumentCreated(NativeObjectHandles.resolve(nativeObjectHandle, Object.class),
                                JNIUtil.createString(jniEnv, simpleName));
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
                return NativeObjectHandles.create(services.getSourceCache());
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_heapDump0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static JString heapDump(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, JString id) {
            JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::heapDump", jniEnv);
            try (JNIMethodScope scopeToClose = scope) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                JString result = JNIUtil.createHSString(jniEnv, services.heapDump(JNIUtil.createString(jniEnv, id)));
                scope.setObjectResult(result);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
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
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_onIsolateTearDown0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static void onIsolateTearDown(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::onIsolateTearDown", jniEnv)) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                services.onIsolateTearDown();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativePolyglotIsolateServicesGen_00024StartPoint_parseEval0", //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static JByteArray parseEval(JNIEnv jniEnv, /* ignored */ JClass clazz, @IsolateThreadContext long isolateThreadId,
                        long delegateHandle, long nativeObjectHandle, JString code, long threadRef, boolean hostLookupAllowed) {
            JNIMethodScope scope = new JNIMethodScope("NativePolyglotIsolateServicesGen::parseEval", jniEnv);
            try (JNIMethodScope scopeToClose = scope) {
                PolyglotIsolateServices services = NativeObjectHandles.resolve(delegateHandle, PolyglotIsolateServices.class);
                int bufferSize = 256;
                CCharPointer data = StackValue.get(bufferSize);
                Object res = services.parseEval(NativeObjectHandles.resolve(nativeObjectHandle, Object.class),
                                JNIUtil.createString(jniEnv, code), threadRef, hostLookupAllowed);
                int size = 0;
                size += objectWithValueReceiverMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput output = size > bufferSize ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(data, bufferSize,
                                false)) {
                    objectWithValueReceiverMarshaller.write(output, res);
                    int outputSize = output.getPosition();
                    JByteArray result = JNIUtil.NewByteArray(jniEnv, outputSize);
                    JNIUtil.SetByteArrayRegion(jniEnv, result, 0, outputSize, output.getAddress());
                    scope.setObjectResult(result);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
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
                services.triggerGC();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }
}
