/*
 * Carries engine-dispatch calls across an isolate boundary over JNI and returns their results.
 * StartPoint runs on the calling side: each override takes a NativeObject receiver, enters its
 * isolate, passes the isolate thread id and the object's handle to a native method, and turns the
 * reply back into Java objects, whether it is a long handle, a string or a marshalled byte array.
 * EndPoint holds the C entry points that JNI binds to those native methods; each resolves the
 * handle to an EngineHolder, calls the real AbstractEngineDispatch, and sends back a new handle, a
 * string or marshalled bytes. A Throwable raised on the far side becomes a pending JNI exception
 * through throwableMarshaller, and StartPoint rethrows it as the original exception via
 * ForeignException. Both classes look up their marshallers from the same PolyglotJNIConfig with
 * the same type and annotation keys, so bytes written on one side decode on the other.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.oracle.truffle.polyglot.enterprise.GuestPolyglotIsolateServices.EngineHolder;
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
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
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
import org.graalvm.options.OptionDescriptors;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractEngineDispatch;
import org.graalvm.word.WordFactory;

/**
 * Holds only factories and the two nested bridge halves; it has no state of its own.
 */
final class NativeEngineDispatchGen {

    /**
     * Builds the dispatch used when the caller runs on a regular JVM rather than inside a native
     * image; the result is a plain StartPoint bound to the given receiver.
     */
    @SuppressWarnings("unchecked")
    static NativeEngineDispatch createHSToNative(EnterprisePolyglotImpl receiver) {
        return new NativeEngineDispatchGen.StartPoint(receiver);
    }

    /**
     * Builds the dispatch used when the caller itself runs inside a native image; in the shown
     * code it constructs the same StartPoint as the JVM path.
     */
    @SuppressWarnings("unchecked")
    static NativeEngineDispatch createNativeToNative(EnterprisePolyglotImpl receiver) {
        return new NativeEngineDispatchGen.StartPoint(receiver);
    }

    /**
     * Picks a factory by asking ImageInfo whether this code is executing inside a native image;
     * both branches yield a StartPoint wrapping receiver.
     */
    static NativeEngineDispatch create(EnterprisePolyglotImpl receiver) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(receiver);
        } else {
            return createHSToNative(receiver);
        }
    }

    /**
     * Caller-side half: every override runs the same sequence, which is cast the receiver, enter
     * its isolate, make the native call, convert the reply, and leave the isolate in finally even
     * when the call throws.
     */
    private static final class StartPoint extends NativeEngineDispatch {

        StartPoint(EnterprisePolyglotImpl receiver) {
            super(receiver);
        }

        @Override
        Object attachExecutionListenerImpl(Object receiver, Consumer<Object> onEnter, Consumer<Object> onReturn, boolean expressions, boolean statements, boolean roots, Predicate<Object> sourceFilter,
                        Predicate<String> rootNameFilter, boolean collectInputValues, boolean collectReturnValues, boolean collectExceptions) {
            // The receiver must be a NativeObject; any other object fails here with
            // ClassCastException before the isolate is entered.
            NativeObject nativeObject = (NativeObject) receiver;
            // Entering attaches the current thread to the receiver's isolate; the returned thread
            // object supplies the id the native call needs and must be left afterwards.
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The callbacks and filters are passed as plain Java objects; on the far side each
                // non-null one is wrapped in a proxy that calls back into this side, and a null
                // one stays null.
                long handle = attachExecutionListenerImpl0(currentThread.getIsolateThreadId(), nativeObject.getHandle(), onEnter, onReturn,
                                expressions, statements, roots, sourceFilter, rootNameFilter,
                                collectInputValues, collectReturnValues, collectExceptions);
                // A zero handle means the far side produced no listener, so null is returned; any
                // other value is wrapped as a NativeObject in the same isolate so later calls can
                // reach it.
                return handle != 0L ? new NativeObject(nativeObject.getIsolate(), handle) : null;
            } catch (ForeignException e) {
                // ForeignException carries the far side's throwable in marshalled form;
                // throwOriginalException decodes it with throwableMarshaller and throws it, so
                // callers see the original exception type instead of the bridge wrapper.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                // Leaving in finally keeps enter and leave paired on success, failure and early
                // return alike, so the thread is not left attached to the isolate.
                currentThread.leave();
            }
        }

        @Override
        void closeImpl(Object receiver, Object apiObject, boolean cancelIfExecuting) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The output array is pre-sized from inferSize so writing apiObject usually needs
                // no regrowth; the Null-keyed marshaller is used so that a null apiObject can be
                // encoded as well.
                BinaryOutput.ByteArrayBinaryOutput _output = BinaryOutput.ByteArrayBinaryOutput.create(objectWithNullMarshaller.inferSize(apiObject));
                objectWithNullMarshaller.write(_output, apiObject);
                // The whole encoded array is passed over JNI, and EndPoint.closeImpl decodes it
                // with the matching Null-keyed marshaller.
                closeImpl0(currentThread.getIsolateThreadId(), nativeObject.getHandle(), cancelIfExecuting, _output.getArray());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        String getImplementationNameImpl(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The string comes back as a JNI string already converted on the far side, so it
                // is returned without further decoding.
                String res = getImplementationNameImpl0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public Map<String, Object> getInstruments(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The native call returns a byte array produced by EndPoint.getInstruments;
                // wrapping it in BinaryInput lets the marshaller read from the start.
                BinaryInput _input = BinaryInput.create(getInstruments0(currentThread.getIsolateThreadId(), nativeObject.getHandle()));
                // Must use the InstrumentsMap-keyed marshaller, the same one EndPoint writes with;
                // a different key could read the bytes with the wrong layout.
                Map<String, Object> res = mapOfStringObjectWithInstrumentsMapMarshaller.read(_input);
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public Map<String, Object> getLanguages(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // Same decode path as getInstruments, but paired with the LanguagesMap-keyed
                // marshaller used by EndPoint.getLanguages.
                BinaryInput _input = BinaryInput.create(getLanguages0(currentThread.getIsolateThreadId(), nativeObject.getHandle()));
                Map<String, Object> res = mapOfStringObjectWithLanguagesMapMarshaller.read(_input);
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public OptionDescriptors getOptions(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The far side returns a handle to its OptionDescriptors rather than serialising
                // them.
                long handle = getOptions0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                // A non-zero handle is wrapped by NativeOptionDescriptorsGen.create so queries on
                // the descriptors are themselves forwarded into the isolate; zero maps to null.
                return handle != 0L ? NativeOptionDescriptorsGen.create(nativeObject.getIsolate(), handle) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public org.graalvm.polyglot.SandboxPolicy getSandboxPolicy(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The policy travels as bytes and is rebuilt with sandboxPolicyMarshaller, which
                // EndPoint.getSandboxPolicy also uses to write it.
                BinaryInput _input = BinaryInput.create(getSandboxPolicy0(currentThread.getIsolateThreadId(), nativeObject.getHandle()));
                org.graalvm.polyglot.SandboxPolicy res = sandboxPolicyMarshaller.read(_input);
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getVersion(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                String res = getVersion0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public Object requirePublicInstrument(Object receiver, String id) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The id string is passed directly as a JNI argument; EndPoint converts it back
                // with JNIUtil.createString.
                long handle = requirePublicInstrument0(currentThread.getIsolateThreadId(), nativeObject.getHandle(), id);
                // A non-zero handle becomes an instrument dispatch wrapping a NativeObject in this
                // isolate, so further instrument calls also cross the boundary; zero yields null.
                return handle != 0L ? NativeInstrumentDispatch.create(new NativeObject(nativeObject.getIsolate(), handle)) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public Object requirePublicLanguage(Object receiver, String id) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                long handle = requirePublicLanguage0(currentThread.getIsolateThreadId(), nativeObject.getHandle(), id);
                // Mirrors requirePublicInstrument, but wraps the handle in a language dispatch
                // instead.
                return handle != 0L ? NativeLanguageDispatch.create(new NativeObject(nativeObject.getIsolate(), handle)) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        void shutdownImpl(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // No result crosses back; only a thrown ForeignException signals failure on the
                // far side.
                shutdownImpl0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                return;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        /**
         * Marshallers are resolved once in the static initialiser and shared by every StartPoint
         * call; each one must match its EndPoint counterpart key for key.
         */
        private static final BinaryMarshaller<Object> objectWithNullMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithInstrumentsMapMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithLanguagesMapMarshaller;
        private static final BinaryMarshaller<org.graalvm.polyglot.SandboxPolicy> sandboxPolicyMarshaller;
        /**
         * Used in every catch block to decode a far-side throwable back into the original
         * exception.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // All marshallers come from one shared JNIConfig instance, which keeps both halves of
            // the bridge on the same encodings.
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            // The Null.class key selects a marshaller variant that can encode null values, as
            // closeImpl's apiObject may be.
            objectWithNullMarshaller = cfg.lookupMarshaller(Object.class, PolyglotJNIConfig.Null.class);
            // An anonymous TypeLiteral subclass keeps the generic Map<String, Object> type at
            // runtime, and InstrumentsMap.class selects the instrument-specific encoding for that
            // map type.
            mapOfStringObjectWithInstrumentsMapMarshaller = cfg.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, PolyglotJNIConfig.InstrumentsMap.class);
            mapOfStringObjectWithLanguagesMapMarshaller = cfg.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, PolyglotJNIConfig.LanguagesMap.class);
            sandboxPolicyMarshaller = cfg.lookupMarshaller(org.graalvm.polyglot.SandboxPolicy.class);
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }

        /**
         * Each native method below is bound by JNI to the EndPoint entry point whose name encodes
         * StartPoint and this method's name; renaming either side breaks the link at runtime.
         */
        private static native long attachExecutionListenerImpl0(long isolateThreadId, long handle, Consumer<Object> onEnter, Consumer<Object> onReturn,
                        boolean expressions, boolean statements, boolean roots, Predicate<Object> sourceFilter,
                        Predicate<String> rootNameFilter, boolean collectInputValues, boolean collectReturnValues, boolean collectExceptions);

        /**
         * apiObject arrives already marshalled, as produced by closeImpl's
         * objectWithNullMarshaller.
         */
        private static native void closeImpl0(long isolateThreadId, long handle, boolean cancelIfExecuting, byte[] apiObject);

        private static native String getImplementationNameImpl0(long isolateThreadId, long handle);

        /**
         * Returns marshalled bytes, not a live map; StartPoint decodes them into a fresh Map.
         */
        private static native byte[] getInstruments0(long isolateThreadId, long handle);

        private static native byte[] getLanguages0(long isolateThreadId, long handle);

        /**
         * Returns a handle into the isolate's object table, or zero when there is no result.
         */
        private static native long getOptions0(long isolateThreadId, long handle);

        private static native byte[] getSandboxPolicy0(long isolateThreadId, long handle);

        private static native String getVersion0(long isolateThreadId, long handle);

        private static native long requirePublicInstrument0(long isolateThreadId, long handle, String id);

        private static native long requirePublicLanguage0(long isolateThreadId, long handle, String id);

        private static native void shutdownImpl0(long isolateThreadId, long handle);
    }

    /**
     * Far-side half, running inside the isolate; each method is a C entry point bound to one
     * StartPoint native method by its JNI-mangled name.
     */
    private static final class EndPoint {

        /**
         * The name follows JNI symbol mangling, where _00024 encodes the '$' of the nested
         * StartPoint class; the include class controls whether the entry point is built into the
         * image.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_attachExecutionListenerImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static long attachExecutionListenerImpl(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle, JObject onEnter, JObject onReturn, boolean expressions,
                        boolean statements, boolean roots, JObject sourceFilter, JObject rootNameFilter, boolean collectInputValues, boolean collectReturnValues, boolean collectExceptions) {
            try {
                // The method scope ties this call to the incoming JNIEnv and is closed on exit,
                // before the outer catch runs.
                try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::attachExecutionListenerImpl", jniEnv)) {
                    // resolve turns the long handle back into the EngineHolder it was created
                    // from, checked against the given class.
                    EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                    // The listener is stored via NativeObjectHandles.create so only a long crosses
                    // back; each non-null JObject argument is wrapped in a proxy that calls back
                    // across JNI.
                    long res = NativeObjectHandles.create(NativeEngineDispatch.resolveDelegate(holder).attachExecutionListener(NativeEngineDispatch.resolveReceiver(holder),
                                    onEnter.isNonNull() ? HSExecutionEventConsumerGen.createNativeToHS(jniEnv, onEnter) : null,
                                    onReturn.isNonNull() ? HSExecutionEventConsumerGen.createNativeToHS(jniEnv, onReturn) : null, expressions, statements, roots,
                                    sourceFilter.isNonNull() ? HSSourcePredicateGen.createNativeToHS(jniEnv, sourceFilter) : null,
                                    rootNameFilter.isNonNull() ? HSStringPredicateGen.createNativeToHS(jniEnv, rootNameFilter) : null, collectInputValues, collectReturnValues, collectExceptions));
                    return res;
                }
            } catch (Throwable t) {
                // Encodes the throwable with throwableMarshaller and raises it as a pending JNI
                // exception, which StartPoint receives as a ForeignException.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // The zero return is ignored because the caller sees the pending exception first;
                // zero is also the value StartPoint maps to null.
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_closeImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static void closeImpl(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle, boolean cancelIfExecuting, JByteArray apiObjectBytes) {
            // No object result is needed for a void call, so the scope is opened directly in the
            // try-with-resources.
            try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::closeImpl", jniEnv)) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                AbstractEngineDispatch dispatch = NativeEngineDispatch.resolveDelegate(holder);
                Object receiver = NativeEngineDispatch.resolveReceiver(holder);
                // A 256-byte stack buffer holds the common case of small payloads without a heap
                // allocation.
                CCharPointer buffer = StackValue.get(256);
                // The length of the incoming Java byte array decides where its bytes are copied.
                int byteArrayLen = JNIUtil.GetArrayLength(jniEnv, apiObjectBytes);
                // Arrays up to 256 bytes use the stack buffer, larger ones get unmanaged memory;
                // for example 200 bytes reuse the buffer while 1000 bytes allocate 1000 bytes.
                CCharPointer _ptrOrBuffer = byteArrayLen <= 256 ? buffer : UnmanagedMemory.malloc(byteArrayLen);
                try {
                    // The Java array's contents must be copied into native memory before
                    // BinaryInput can read them as a C pointer.
                    JNIUtil.GetByteArrayRegion(jniEnv, apiObjectBytes, 0, byteArrayLen, _ptrOrBuffer);
                    BinaryInput _input = BinaryInput.create(_ptrOrBuffer, byteArrayLen);
                    // Decodes with the same Null-keyed marshaller StartPoint wrote with, so a null
                    // apiObject arrives as null.
                    Object apiObject = objectWithNullMarshaller.read(_input);
                    dispatch.close(receiver, apiObject, cancelIfExecuting);
                } finally {
                    // Only memory from malloc is freed; the stack buffer must not be passed to
                    // free, which is why the pointer is compared with it.
                    if (_ptrOrBuffer != buffer) {
                        UnmanagedMemory.free(_ptrOrBuffer);
                    }
                }
                return;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getImplementationNameImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static JString getImplementationNameImpl(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            // The scope is created outside the try so the catch block and the final return can
            // still reach it after the try-with-resources has closed it.
            JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getImplementationNameImpl", jniEnv);
            try (JNIMethodScope s = scope) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                String ret = NativeEngineDispatch.resolveDelegate(holder).getImplementationName(NativeEngineDispatch.resolveReceiver(holder));
                // An object result is stored in the scope rather than returned directly, so the
                // JNI reference stays valid after the scope closes.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, ret));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // A null pointer becomes the result when an exception is pending; the caller sees
                // the exception, not the null.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            // Returns whatever the scope holds, either the created string or the null set in the
            // catch.
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getInstruments0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static JByteArray getInstruments(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getInstruments", jniEnv);
            try (JNIMethodScope s = scope) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                AbstractEngineDispatch dispatch = NativeEngineDispatch.resolveDelegate(holder);
                Object receiver = NativeEngineDispatch.resolveReceiver(holder);
                // The 256-byte stack buffer backs the output when the inferred size fits, avoiding
                // a heap allocation.
                CCharPointer buffer = StackValue.get(256);
                Map<String, Object> res = dispatch.getInstruments(receiver);
                // inferSize is an estimate used only to choose a buffer; the real length is read
                // from the output after writing.
                int size = mapOfStringObjectWithInstrumentsMapMarshaller.inferSize(res);
                // Sizes over 256 get a freshly created output of that size; otherwise the stack
                // buffer is wrapped, and try-with-resources closes whichever output was chosen.
                try (BinaryOutput.CCharPointerBinaryOutput output = size > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(buffer, 256, false)) {
                    mapOfStringObjectWithInstrumentsMapMarshaller.write(output, res);
                    // The written position, not the inferred size, is the true byte count, so the
                    // Java array is sized from it.
                    size = output.getPosition();
                    // A new Java byte array of exactly the written length is created, then filled
                    // from the output's native address.
                    JByteArray byteArray = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, byteArray, 0, size, output.getAddress());
                    // Stored in the scope so the array reference survives closing the scope and
                    // reaches StartPoint.getInstruments.
                    scope.setObjectResult(byteArray);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getLanguages0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static JByteArray getLanguages(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getLanguages", jniEnv);
            try (JNIMethodScope s = scope) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                AbstractEngineDispatch dispatch = NativeEngineDispatch.resolveDelegate(holder);
                Object receiver = NativeEngineDispatch.resolveReceiver(holder);
                CCharPointer buffer = StackValue.get(256);
                // Same buffer and copy scheme as getInstruments, with the LanguagesMap-keyed
                // marshaller so StartPoint.getLanguages can decode it.
                Map<String, Object> res = dispatch.getLanguages(receiver);
                int size = mapOfStringObjectWithLanguagesMapMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput output = size > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(buffer, 256, false)) {
                    mapOfStringObjectWithLanguagesMapMarshaller.write(output, res);
                    size = output.getPosition();
                    JByteArray byteArray = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, byteArray, 0, size, output.getAddress());
                    scope.setObjectResult(byteArray);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getOptions0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static long getOptions(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            try {
                try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getOptions", jniEnv)) {
                    EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                    // The OptionDescriptors object stays in the isolate; only a new handle to it
                    // is returned, which StartPoint wraps for later forwarded calls.
                    long res = NativeObjectHandles.create(NativeEngineDispatch.resolveDelegate(holder).getOptions(NativeEngineDispatch.resolveReceiver(holder)));
                    return res;
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getSandboxPolicy0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static JByteArray getSandboxPolicy(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getSandboxPolicy", jniEnv);
            try (JNIMethodScope s = scope) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                AbstractEngineDispatch dispatch = NativeEngineDispatch.resolveDelegate(holder);
                Object receiver = NativeEngineDispatch.resolveReceiver(holder);
                CCharPointer buffer = StackValue.get(256);
                // Uses the same stack-or-heap output scheme, even though a single policy value
                // usually fits the 256-byte buffer.
                org.graalvm.polyglot.SandboxPolicy res = dispatch.getSandboxPolicy(receiver);
                int size = sandboxPolicyMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput output = size > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(buffer, 256, false)) {
                    sandboxPolicyMarshaller.write(output, res);
                    size = output.getPosition();
                    JByteArray byteArray = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, byteArray, 0, size, output.getAddress());
                    scope.setObjectResult(byteArray);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_getVersion0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static JString getVersion(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::getVersion", jniEnv);
            try (JNIMethodScope s = scope) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                // The version string is converted to a JNI string through createHSString and kept
                // in the scope like getImplementationNameImpl.
                String ret = NativeEngineDispatch.resolveDelegate(holder).getVersion(NativeEngineDispatch.resolveReceiver(holder));
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, ret));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_requirePublicInstrument0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static long requirePublicInstrument(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle, JString id) {
            try {
                try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::requirePublicInstrument", jniEnv)) {
                    EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                    // The JNI id is turned into a Java string before the lookup, and the resulting
                    // instrument object is returned as a new handle.
                    long res = NativeObjectHandles.create(NativeEngineDispatch.resolveDelegate(holder).requirePublicInstrument(NativeEngineDispatch.resolveReceiver(holder), JNIUtil.createString(jniEnv, id)));
                    return res;
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_requirePublicLanguage0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static long requirePublicLanguage(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle, JString id) {
            try {
                try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::requirePublicLanguage", jniEnv)) {
                    EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                    // Mirrors requirePublicInstrument but looks up a language; StartPoint wraps
                    // the returned handle in a language dispatch.
                    long res = NativeObjectHandles.create(NativeEngineDispatch.resolveDelegate(holder).requirePublicLanguage(NativeEngineDispatch.resolveReceiver(holder), JNIUtil.createString(jniEnv, id)));
                    return res;
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeEngineDispatchGen_00024StartPoint_shutdownImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused"})
        static void shutdownImpl(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId,
                        long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeEngineDispatchGen::shutdownImpl", jniEnv)) {
                EngineHolder holder = NativeObjectHandles.resolve(handle, EngineHolder.class);
                // Shutdown returns nothing, so the only signal back to StartPoint is a pending
                // exception raised from the catch block.
                NativeEngineDispatch.resolveDelegate(holder).shutdown(NativeEngineDispatch.resolveReceiver(holder));
                return;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return;
            }
        }

        /**
         * These repeat StartPoint's lookups within the isolate; each must use the same type and
         * annotation key as its StartPoint twin so encoded bytes match.
         */
        private static final BinaryMarshaller<Object> objectWithNullMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithInstrumentsMapMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithLanguagesMapMarshaller;
        private static final BinaryMarshaller<org.graalvm.polyglot.SandboxPolicy> sandboxPolicyMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // The isolate side resolves its marshallers from the same shared PolyglotJNIConfig,
            // once, when EndPoint is initialised.
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            objectWithNullMarshaller = cfg.lookupMarshaller(Object.class, PolyglotJNIConfig.Null.class);
            mapOfStringObjectWithInstrumentsMapMarshaller = cfg.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, PolyglotJNIConfig.InstrumentsMap.class);
            mapOfStringObjectWithLanguagesMapMarshaller = cfg.lookupMarshaller(new TypeLiteral<Map<String, Object>>() {
            }, PolyglotJNIConfig.LanguagesMap.class);
            sandboxPolicyMarshaller = cfg.lookupMarshaller(org.graalvm.polyglot.SandboxPolicy.class);
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }
    }
}
