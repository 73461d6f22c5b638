/*
 * Carries the close request for an execution listener from a caller into the native-image isolate
 * that holds the listener. StartPoint enters the receiver's isolate and calls a JNI native method
 * with the thread id and the listener's handle; EndPoint's matching C entry point resolves the
 * handle, forwards the close to the delegate dispatch, and reports any failure back as a pending
 * exception, which StartPoint rethrows as the original exception.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

final class NativeExecutionListenerDispatchGen {

    static NativeExecutionListenerDispatch createHSToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    static NativeExecutionListenerDispatch createNativeToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * Both branches produce a StartPoint; the choice only depends on whether the code runs as
     * native-image code.
     */
    static NativeExecutionListenerDispatch create(AbstractPolyglotImpl polyglotImpl) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(polyglotImpl);
        } else {
            return createHSToNative(polyglotImpl);
        }
    }

    /**
     * Holds the entry point inside the isolate; only the Throwable marshaller is needed because
     * close returns nothing.
     */
    private static final class EndPoint {
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        /**
         * The name is the JNI-mangled form of StartPoint.closeExecutionListenerImpl0, with _00024
         * for the nested class separator.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeExecutionListenerDispatchGen_00024StartPoint_closeExecutionListenerImpl0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void closeExecutionListenerImpl(
                        JNI.JNIEnv jniEnv,
                        JNI.JClass nativeExecutionListenerDispatchClass,
                        @CEntryPoint.IsolateThreadContext long isolateThreadId,
                        long receiverHandle) {
            try (JNIMethodScope jniMethodScope = new JNIMethodScope("NativeExecutionListenerDispatchGen::closeExecutionListenerImpl", jniEnv)) {
                Object nativeReceiver = NativeObjectHandles.resolve(receiverHandle, Object.class);
                AbstractPolyglotImpl.AbstractExecutionListenerDispatch nativeDelegate = NativeExecutionListenerDispatch.resolveNativeDelegate(nativeReceiver);
                Object delegateReceiver = NativeExecutionListenerDispatch.resolveReceiver(nativeReceiver);
                // The handle resolves to the registered object, from which both the delegate
                // dispatch and its receiver are derived before closing.
                nativeDelegate.closeExecutionListener(delegateReceiver);
            } catch (Throwable t) {
                // With no result to return, a failure only raises a pending JNI exception, which
                // StartPoint sees as a ForeignException.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }

    private static final class StartPoint extends NativeExecutionListenerDispatch {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(AbstractPolyglotImpl polyglotImpl) {
            super(polyglotImpl);
        }

        @Override
        void closeExecutionListenerImpl(Object receiver0) {
            // The receiver must be a NativeObject; entering its isolate supplies the thread id
            // used as the entry point's context.
            NativeObject impl = (NativeObject) receiver0;
            NativeIsolateThread __currentThread = impl.getIsolate().enter();
            try {
                closeExecutionListenerImpl0(__currentThread.getIsolateThreadId(), impl.getHandle());
            } catch (ForeignException __foreignException) {
                // Decodes the exception thrown inside the isolate and rethrows it as the original
                // type.
                throw __foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                // Leaving in finally exits the isolate whether the close succeeded or threw.
                __currentThread.leave();
            }
        }

        /**
         * Linked by JNI name to EndPoint.closeExecutionListenerImpl.
         */
        private static native void closeExecutionListenerImpl0(long isolateThreadId, long receiverHandle);
    }
}
