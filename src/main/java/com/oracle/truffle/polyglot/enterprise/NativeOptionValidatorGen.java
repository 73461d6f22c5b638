/*
 * Carries an option value from the calling isolate to a validator Consumer living in another
 * isolate and runs it there. StartPoint.accept marshals the value into a byte array, enters the
 * isolate, calls the native accept0 with the thread id and handle, and leaves the thread in
 * finally. EndPoint.accept, bound by JNI name to accept0, copies the bytes into native memory,
 * unmarshals the value and passes it to the Consumer resolved from the handle. A throwable from
 * the validator becomes a pending JNI exception and is rethrown in the caller as the original
 * throwable.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;

final class NativeOptionValidatorGen {

    static NativeOptionValidator createHSToNative(NativeIsolate isolate, long peer) {
        return new StartPoint(isolate, peer);
    }

    static NativeOptionValidator createNativeToNative(NativeIsolate isolate, long peer) {
        return new StartPoint(isolate, peer);
    }

    static NativeOptionValidator create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    private static final class StartPoint extends NativeOptionValidator {

        /**
         * Looked up with the key pair Object and PolyglotJNIConfig.OptionValue; EndPoint uses the
         * same pair, so both sides agree on how option values are encoded.
         */
        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            objectWithOptionValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.OptionValue.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(NativeIsolate isolate, long nativeHandle) {
            super(isolate, nativeHandle);
        }

        @Override
        public void accept(Object optionValue) {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // The inferred size is used as the buffer's initial capacity before the value is
                // written into it.
                BinaryOutput.ByteArrayBinaryOutput buffer = BinaryOutput.ByteArrayBinaryOutput.create(objectWithOptionValueMarshaller.inferSize(optionValue));
                objectWithOptionValueMarshaller.write(buffer, optionValue);
                accept0(isolateThread.getIsolateThreadId(), getHandle(), buffer.getArray());
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Receives the marshalled value as a Java byte array; its body is EndPoint.accept.
         */
        private static native void accept0(long isolateThreadId, long nativeHandle, byte[] optionValue);
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            objectWithOptionValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.OptionValue.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionValidatorGen_00024StartPoint_accept0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void accept(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle, JNI.JByteArray objectWithOptionValue) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeOptionValidatorGen::accept", env)) {
                // The handle must refer to a Consumer; resolving it with the raw Consumer class
                // yields the validator that gets the decoded value.
                java.util.function.Consumer<Object> impl = NativeObjectHandles.resolve(nativeHandle, java.util.function.Consumer.class);
                CCharPointer buffer = StackValue.get(256);
                int size = JNIUtil.GetArrayLength(env, objectWithOptionValue);
                // Arrays of up to 256 bytes reuse the stack buffer; a 1000-byte array gets
                // malloc(1000) instead, and exactly 256 still fits on the stack.
                CCharPointer newBuffer = size <= 256 ? buffer : UnmanagedMemory.malloc(size);
                try {
                    JNIUtil.GetByteArrayRegion(env, objectWithOptionValue, 0, size, newBuffer);
                    BinaryInput in = BinaryInput.create(newBuffer, size);
                    Object optionValue = objectWithOptionValueMarshaller.read(in);
                    impl.accept(optionValue);
                } finally {
                    // Only malloc'd memory is freed; the stack buffer goes away when the method
                    // returns.
                    if (newBuffer != buffer) {
                        UnmanagedMemory.free(newBuffer);
                    }
                }
            } catch (Throwable throwable) {
                // Validation errors and unmarshalling failures alike become a pending JNI
                // exception, which StartPoint.accept rethrows as the original throwable.
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
            }
        }
    }
}
