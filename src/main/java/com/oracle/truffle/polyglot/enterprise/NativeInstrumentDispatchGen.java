/*
 * Bridges instrument queries from the host into a polyglot isolate. StartPoint is the host-side
 * dispatch: each method enters the receiver's isolate, calls a native method with the isolate
 * thread id and the receiver's handle, and leaves the thread in a finally block. A
 * ForeignException from the call is rethrown through the Throwable marshaller. EndPoint holds the
 * C entry points those native methods bind to by JNI name. Each entry point resolves the handle to
 * the guest instrument, asks the guest's own dispatch through
 * NativeInstrumentDispatch.resolveNativeDelegate and resolveReceiver, and converts the result
 * back: strings become HotSpot strings, and option descriptors become a new handle.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

final class NativeInstrumentDispatchGen {

    static NativeInstrumentDispatch createHSToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    static NativeInstrumentDispatch createNativeToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * ImageInfo.inImageCode() selects the factory by runtime. Both factories build the same
     * StartPoint, so callers get an identical dispatch either way.
     */
    static NativeInstrumentDispatch create(AbstractPolyglotImpl polyglotImpl) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(polyglotImpl);
        } else {
            return createHSToNative(polyglotImpl);
        }
    }

    private static final class StartPoint extends NativeInstrumentDispatch {

        /**
         * Looked up once per class from PolyglotJNIConfig. It decodes the throwable that the
         * isolate side encoded into a ForeignException.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }

        StartPoint(AbstractPolyglotImpl polyglotImpl) {
            super(polyglotImpl);
        }

        @Override
        public String getId(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            // The isolate thread id passed to the native call comes from this enter. The finally
            // block leaves the isolate even when the call throws, so the thread is never left
            // attached.
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getId0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                // Surfaces the guest failure as the throwable rebuilt by the marshaller rather
                // than as the ForeignException wrapper.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getName(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // This uses the same enter, call, rethrow and leave sequence as getId, with the
                // handle identifying the guest instrument.
                return getName0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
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
                long handle = getOptions0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                // A zero handle maps to null. Any other handle is wrapped by
                // NativeOptionDescriptorsGen in the receiver's isolate. For example, 0 gives null,
                // and 42 gives a proxy for guest handle 42 in nativeObject's isolate.
                return handle != 0L ? NativeOptionDescriptorsGen.create(nativeObject.getIsolate(), handle) : null;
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
                return getVersion0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getWebsite(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getWebsite0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        /**
         * These are bound to the EndPoint entry points by their JNI-mangled names, where "_00024"
         * is the escaped '$' of the nested StartPoint class.
         */
        private static native String getId0(long isolateThreadId, long handle);

        private static native String getName0(long isolateThreadId, long handle);

        private static native long getOptions0(long isolateThreadId, long handle);

        private static native String getVersion0(long isolateThreadId, long handle);

        private static native String getWebsite0(long isolateThreadId, long handle);
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }

        /**
         * The name must match the JNI symbol of StartPoint.getId0 exactly, or the native call
         * fails to link. The include attribute keeps this entry point only where
         * PolyglotIsolateGuestFeatureEnabled allows it.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInstrumentDispatchGen_00024StartPoint_getId0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getId(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            // The scope is kept in a local outside the resource, so the catch block and the final
            // return can still set and read its result after the resource has been closed.
            JNIMethodScope scope = new JNIMethodScope("NativeInstrumentDispatchGen::getId", jniEnv);
            try (JNIMethodScope sc = scope) {
                // The handle refers to the guest object registered in NativeObjectHandles. The two
                // resolve helpers unwrap it to the guest's own dispatch and receiver.
                Object instrument = NativeObjectHandles.resolve(handle, Object.class);
                // The guest string is copied into a HotSpot string so that it can be returned
                // across JNI.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeInstrumentDispatch.resolveNativeDelegate(instrument).getId(NativeInstrumentDispatch.resolveReceiver(instrument))));
            } catch (Throwable t) {
                // The throwable is encoded with the marshaller and raised as a pending JNI
                // exception. The null result is only a placeholder, because the host sees the
                // pending exception and not the returned value.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInstrumentDispatchGen_00024StartPoint_getName0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getName(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeInstrumentDispatchGen::getName", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object instrument = NativeObjectHandles.resolve(handle, Object.class);
                // This follows the same resolve, call and copy pattern as getId, for the
                // instrument name.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeInstrumentDispatch.resolveNativeDelegate(instrument).getName(NativeInstrumentDispatch.resolveReceiver(instrument))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInstrumentDispatchGen_00024StartPoint_getOptions0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static long getOptions(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            // The result is a primitive long, so no object result is stored and the scope can be
            // the resource itself.
            try (JNIMethodScope scope = new JNIMethodScope("NativeInstrumentDispatchGen::getOptions", jniEnv)) {
                Object instrument = NativeObjectHandles.resolve(handle, Object.class);
                // The guest descriptors are registered as a new handle. The host side wraps that
                // handle in getOptions, and a zero value there means null.
                return NativeObjectHandles.create(NativeInstrumentDispatch.resolveNativeDelegate(instrument).getOptions(NativeInstrumentDispatch.resolveReceiver(instrument)));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // The 0 is never used as a real handle, because the pending JNI exception takes
                // precedence on the host side.
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInstrumentDispatchGen_00024StartPoint_getVersion0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getVersion(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeInstrumentDispatchGen::getVersion", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object instrument = NativeObjectHandles.resolve(handle, Object.class);
                // This follows the same resolve, call and copy pattern, applied to the instrument
                // version string.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeInstrumentDispatch.resolveNativeDelegate(instrument).getVersion(NativeInstrumentDispatch.resolveReceiver(instrument))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInstrumentDispatchGen_00024StartPoint_getWebsite0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getWebsite(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeInstrumentDispatchGen::getWebsite", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object instrument = NativeObjectHandles.resolve(handle, Object.class);
                // This follows the same pattern for the website string. A failure ends up in the
                // catch block below, like in the other string entry points.
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeInstrumentDispatch.resolveNativeDelegate(instrument).getWebsite(NativeInstrumentDispatch.resolveReceiver(instrument))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }
    }
}
