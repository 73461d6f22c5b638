/*
 * Routes queries about an execution event (exception, input values, location, return value, root
 * name, and whether it is an expression, root or statement) from a caller into a native-image
 * isolate that holds the event object. StartPoint is the caller's side: each override enters the
 * receiver's isolate, calls a JNI native method with the isolate thread id and the object's
 * handle, decodes the reply and leaves the isolate. EndPoint holds the matching C entry points
 * inside the isolate: each resolves the handle, forwards to the delegate dispatch and sends back
 * either the encoded result or the encoded exception. Both sides look up the same marshallers, so
 * bytes written by one side are read with the same format by the other.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.List;

import org.graalvm.jniutils.JNI;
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
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

final class NativeExecutionEventDispatchGen {

    /**
     * Builds the dispatch for a caller running on a regular JVM; it is the same StartPoint that
     * createNativeToNative builds.
     */
    static NativeExecutionEventDispatch createHSToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    static NativeExecutionEventDispatch createNativeToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * ImageInfo.inImageCode() is true when running as compiled native-image code, so that case
     * takes createNativeToNative and a regular JVM takes createHSToNative; both paths currently
     * yield a StartPoint.
     */
    static NativeExecutionEventDispatch create(AbstractPolyglotImpl polyglotImpl) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(polyglotImpl);
        } else {
            return createHSToNative(polyglotImpl);
        }
    }

    /**
     * Runs inside the isolate and is reached only through the C entry points below, which the JVM
     * links to StartPoint's native methods by name.
     */
    private static final class EndPoint {
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithPolyglotExceptionReceiverMarshaller;
        private static final BinaryMarshaller<List<Object>> listOfObjectWithValuesListMarshaller;
        private static final BinaryMarshaller<Object> objectWithSourceSectionReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // Marshallers are looked up by value type plus a qualifier class, so each one must be
            // the same pairing that StartPoint uses for the matching method, or the reader on the
            // other side decodes bytes in the wrong format.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            runtimeExceptionWithPolyglotExceptionReceiverMarshaller = config.lookupMarshaller(RuntimeException.class, PolyglotJNIConfig.PolyglotExceptionReceiver.class);
            listOfObjectWithValuesListMarshaller = config.lookupMarshaller(new TypeLiteral<List<Object>>() {
            }, PolyglotJNIConfig.ValuesList.class);
            objectWithSourceSectionReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.SourceSectionReceiver.class);
            objectWithValueReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.ValueReceiver.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        /**
         * The entry point name follows JNI mangling for StartPoint.getExecutionEventException0,
         * where _00024 encodes the dollar sign of the nested class, so renaming either side breaks
         * the link.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_getExecutionEventException0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getExecutionEventException(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            // The scope is declared outside the try because a try-with-resources variable is not
            // visible in its catch clause, and the catch block must still set a null result on it.
            JNIMethodScope __jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::getExecutionEventException", jniEnv);
            try (JNIMethodScope jniMethodScope = __jniMethodScope) {
                // The handle is turned back into the object registered on this side; the delegate
                // dispatch and the receiver it expects are both derived from that object.
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                // A 256-byte stack buffer serves small results without a native allocation; it is
                // only used when the size estimate fits.
                CCharPointer buffer = StackValue.get(256);
                RuntimeException res = nativeDelegate.getExecutionEventException(delegateReceiver);
                // If the estimate exceeds 256, for example 300, a native buffer of exactly 300
                // bytes is created; an estimate of 100 writes into the stack buffer instead.
                int requiredSpace = runtimeExceptionWithPolyglotExceptionReceiverMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput out = requiredSpace > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(requiredSpace) : BinaryOutput.create(buffer, 256, false)) {
                    runtimeExceptionWithPolyglotExceptionReceiverMarshaller.write(out, res);
                    // The position after writing is the number of encoded bytes, which may be
                    // below the estimate; only that many bytes are copied into a new Java byte
                    // array.
                    int size = out.getPosition();
                    JNI.JByteArray arr = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, arr, 0, size, out.getAddress());
                    // The array is stored in the scope instead of being returned here, so the
                    // success and failure paths share one return at the end.
                    jniMethodScope.setObjectResult(arr);
                }
            } catch (Throwable t) {
                // Any throwable, including one from marshalling, is encoded and raised as a
                // pending JNI exception, which StartPoint sees as a ForeignException; the null
                // result tells the caller no array came back.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                __jniMethodScope.setObjectResult(WordFactory.nullPointer());
            }
            // The stored result is read after the scope has closed and is either the new byte
            // array or a null pointer.
            return (JNI.JByteArray) __jniMethodScope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_getExecutionEventInputValues0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getExecutionEventInputValues(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            // Same steps as getExecutionEventException, with its own scope name used to identify
            // this call.
            JNIMethodScope __jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::getExecutionEventInputValues", jniEnv);
            try (JNIMethodScope jniMethodScope = __jniMethodScope) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                CCharPointer buffer = StackValue.get(256);
                List<Object> res = nativeDelegate.getExecutionEventInputValues(delegateReceiver);
                // The input values are a list, encoded with the ValuesList-qualified marshaller;
                // larger lists push the estimate past 256 and into a native buffer.
                int requiredSpace = listOfObjectWithValuesListMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput out = requiredSpace > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(requiredSpace) : BinaryOutput.create(buffer, 256, false)) {
                    listOfObjectWithValuesListMarshaller.write(out, res);
                    int size = out.getPosition();
                    JNI.JByteArray arr = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, arr, 0, size, out.getAddress());
                    jniMethodScope.setObjectResult(arr);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                __jniMethodScope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) __jniMethodScope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_getExecutionEventLocation0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getExecutionEventLocation(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            JNIMethodScope __jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::getExecutionEventLocation", jniEnv);
            try (JNIMethodScope jniMethodScope = __jniMethodScope) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                CCharPointer buffer = StackValue.get(256);
                // The location comes back as a plain Object and is encoded with the
                // SourceSectionReceiver-qualified marshaller, which StartPoint must read with its
                // own matching instance.
                Object res = nativeDelegate.getExecutionEventLocation(delegateReceiver);
                int requiredSpace = objectWithSourceSectionReceiverMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput out = requiredSpace > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(requiredSpace) : BinaryOutput.create(buffer, 256, false)) {
                    objectWithSourceSectionReceiverMarshaller.write(out, res);
                    int size = out.getPosition();
                    JNI.JByteArray arr = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, arr, 0, size, out.getAddress());
                    jniMethodScope.setObjectResult(arr);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                __jniMethodScope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) __jniMethodScope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_getExecutionEventReturnValue0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getExecutionEventReturnValue(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            JNIMethodScope __jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::getExecutionEventReturnValue", jniEnv);
            try (JNIMethodScope jniMethodScope = __jniMethodScope) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                CCharPointer buffer = StackValue.get(256);
                // The return value is encoded with the ValueReceiver-qualified marshaller,
                // following the same buffer-size choice as the other byte-array entry points.
                Object res = nativeDelegate.getExecutionEventReturnValue(delegateReceiver);
                int requiredSpace = objectWithValueReceiverMarshaller.inferSize(res);
                try (BinaryOutput.CCharPointerBinaryOutput out = requiredSpace > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(requiredSpace) : BinaryOutput.create(buffer, 256, false)) {
                    objectWithValueReceiverMarshaller.write(out, res);
                    int size = out.getPosition();
                    JNI.JByteArray arr = JNIUtil.NewByteArray(jniEnv, size);
                    JNIUtil.SetByteArrayRegion(jniEnv, arr, 0, size, out.getAddress());
                    jniMethodScope.setObjectResult(arr);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                __jniMethodScope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) __jniMethodScope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_getExecutionEventRootName0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString getExecutionEventRootName(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            JNIMethodScope __jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::getExecutionEventRootName", jniEnv);
            try (JNIMethodScope jniMethodScope = __jniMethodScope) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                // A string needs no marshaller or buffer: createHSString builds a Java string in
                // the calling JVM, and that reference becomes the result.
                String res = nativeDelegate.getExecutionEventRootName(delegateReceiver);
                jniMethodScope.setObjectResult(JNIUtil.createHSString(jniEnv, res));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // On failure the result is a null pointer, so StartPoint receives null only
                // alongside a pending exception.
                __jniMethodScope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JString) __jniMethodScope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_isExecutionEventExpression0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isExecutionEventExpression(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            // The boolean entry points return from inside the try, so they need no outer scope
            // variable or stored result.
            try (JNIMethodScope jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::isExecutionEventExpression", jniEnv)) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                return nativeDelegate.isExecutionEventExpression(delegateReceiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // This false is a placeholder: the pending JNI exception surfaces in StartPoint as
                // a ForeignException before the value is used.
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_isExecutionEventRoot0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isExecutionEventRoot(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            try (JNIMethodScope jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::isExecutionEventRoot", jniEnv)) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                // Same flow as isExecutionEventExpression, asking the delegate whether the event
                // is at a root.
                return nativeDelegate.isExecutionEventRoot(delegateReceiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // As above, false only accompanies a raised exception.
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionEventDispatchGen_00024StartPoint_isExecutionEventStatement0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isExecutionEventStatement(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionEventDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            try (JNIMethodScope jniMethodScope = new JNIMethodScope("NativeExecutionEventDispatchGen::isExecutionEventStatement", jniEnv)) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionEventDispatch nativeDelegate = NativeExecutionEventDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionEventDispatch.resolveReceiver(nativeReceiver);
                // Same flow again, asking whether the event is a statement.
                return nativeDelegate.isExecutionEventStatement(delegateReceiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }
        }
    }

    /**
     * Caller-side implementation; every receiver passed in must be a NativeObject, since each
     * method casts it without checking, and a different type fails with ClassCastException.
     */
    private static final class StartPoint extends NativeExecutionEventDispatch {

        private static final BinaryMarshaller<List<Object>> listOfObjectWithValuesListMarshaller;
        private static final BinaryMarshaller<Object> objectWithSourceSectionReceiverMarshaller;
        private static final BinaryMarshaller<Object> objectWithValueReceiverMarshaller;
        private static final BinaryMarshaller<RuntimeException> runtimeExceptionWithPolyglotExceptionReceiverMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // These lookups must mirror EndPoint's: same value types, same qualifier classes, one
            // per encoded return type.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            listOfObjectWithValuesListMarshaller = config.lookupMarshaller(new TypeLiteral<List<Object>>() {
            }, PolyglotJNIConfig.ValuesList.class);
            objectWithSourceSectionReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.SourceSectionReceiver.class);
            objectWithValueReceiverMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.ValueReceiver.class);
            runtimeExceptionWithPolyglotExceptionReceiverMarshaller = config.lookupMarshaller(RuntimeException.class, PolyglotJNIConfig.PolyglotExceptionReceiver.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(AbstractPolyglotImpl polyglotImpl) {
            super(polyglotImpl);
        }

        @Override
        public RuntimeException getExecutionEventException(Object receiver0) {
            // Entering the isolate yields the thread whose id the entry point needs as its isolate
            // thread context.
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                // The handle identifies the receiver inside the isolate, where EndPoint resolves
                // it back to the object.
                byte[] envelope = getExecutionEventException0(__currentThread.getIsolateThreadId(), impl.getHandle());
                BinaryInput in = BinaryInput.create(envelope);
                // Decoding uses the same PolyglotExceptionReceiver-qualified marshaller that
                // EndPoint wrote with.
                return runtimeExceptionWithPolyglotExceptionReceiverMarshaller.read(in);
            } catch (ForeignException __foreignException) {
                // A ForeignException carries the exception thrown inside the isolate; it is
                // decoded with the Throwable marshaller and rethrown here as the original
                // exception.
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                // Leaving in finally means the thread exits the isolate on success, decode failure
                // and rethrown exceptions alike.
                __currentThread.leave();
            }
        }

        @Override
        public List<Object> getExecutionEventInputValues(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                byte[] envelope = getExecutionEventInputValues0(__currentThread.getIsolateThreadId(), impl.getHandle());
                BinaryInput in = BinaryInput.create(envelope);
                // Reads the list encoded by EndPoint's ValuesList marshaller; the envelope holds
                // exactly the bytes that were written.
                return listOfObjectWithValuesListMarshaller.read(in);
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public Object getExecutionEventLocation(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                byte[] envelope = getExecutionEventLocation0(__currentThread.getIsolateThreadId(), impl.getHandle());
                BinaryInput in = BinaryInput.create(envelope);
                // Decodes the location with the SourceSectionReceiver marshaller, matching
                // EndPoint.
                return objectWithSourceSectionReceiverMarshaller.read(in);
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public Object getExecutionEventReturnValue(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                byte[] envelope = getExecutionEventReturnValue0(__currentThread.getIsolateThreadId(), impl.getHandle());
                BinaryInput in = BinaryInput.create(envelope);
                // Decodes the return value with the ValueReceiver marshaller, matching EndPoint.
                return objectWithValueReceiverMarshaller.read(in);
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public String getExecutionEventRootName(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                // The string arrives as a Java string and needs no decoding.
                return getExecutionEventRootName0(__currentThread.getIsolateThreadId(), impl.getHandle());
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public boolean isExecutionEventExpression(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                // Booleans come back directly from the native call without an envelope.
                return isExecutionEventExpression0(__currentThread.getIsolateThreadId(), impl.getHandle());
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public boolean isExecutionEventRoot(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                // Same as isExecutionEventExpression for the root check.
                return isExecutionEventRoot0(__currentThread.getIsolateThreadId(), impl.getHandle());
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        @Override
        public boolean isExecutionEventStatement(Object receiver0) {
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                // Same as isExecutionEventExpression for the statement check.
                return isExecutionEventStatement0(__currentThread.getIsolateThreadId(), impl.getHandle());
            } catch (ForeignException __foreignException) {
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                __currentThread.leave();
            }
        }

        /**
         * Each native method is linked by JNI name to the EndPoint entry point with the same base
         * name; signatures beyond the JNIEnv and class arguments must match there.
         */
        private static native byte[] getExecutionEventException0(long isolateThreadId, long receiverHandle);

        private static native byte[] getExecutionEventInputValues0(long isolateThreadId, long receiverHandle);

        private static native byte[] getExecutionEventLocation0(long isolateThreadId, long receiverHandle);

        private static native byte[] getExecutionEventReturnValue0(long isolateThreadId, long receiverHandle);

        /**
         * Returns a Java string built inside the isolate by createHSString.
         */
        private static native String getExecutionEventRootName0(long isolateThreadId, long receiverHandle);

        private static native boolean isExecutionEventExpression0(long isolateThreadId, long receiverHandle);

        private static native boolean isExecutionEventRoot0(long isolateThreadId, long receiverHandle);

        /**
         * The last of the eight links; each takes the isolate thread id first and the receiver
         * handle second.
         */
        private static native boolean isExecutionEventStatement0(long isolateThreadId, long receiverHandle);
    }
}
