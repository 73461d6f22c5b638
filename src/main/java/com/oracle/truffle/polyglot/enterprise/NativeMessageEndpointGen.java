/*
 * Makes a MessageEndpoint callable across an isolate boundary. StartPoint is the calling side: it
 * enters the target isolate, encodes ByteBuffer arguments into byte arrays and calls its private
 * native methods. EndPoint holds the C entry points bound to those native methods by their JNI
 * names; each resolves the long handle to the real MessageEndpoint, decodes the arguments and
 * forwards the call. A throwable raised by the receiver comes back as a ForeignException and is
 * rethrown on the calling side as the original exception. Every StartPoint call pairs enter with
 * leave in a finally block.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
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
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.io.MessageEndpoint;

final class NativeMessageEndpointGen {

    /**
     * Builds the same StartPoint class as createNativeToNative; only create chooses between the
     * two factories.
     */
    static NativeMessageEndpoint createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativeMessageEndpoint createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    /**
     * ImageInfo.inImageCode() is true when running as native image code, which selects
     * createNativeToNative; otherwise createHSToNative is used. Both build a StartPoint, so the
     * returned type is the same either way.
     */
    static NativeMessageEndpoint create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    /**
     * Calling-side proxy. Each method enters the isolate, makes one native call with the entered
     * thread id and the receiver handle, and leaves the isolate in finally even when the call
     * fails.
     */
    private static final class StartPoint extends NativeMessageEndpoint {

        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // EndPoint looks up its marshallers from this same PolyglotJNIConfig with the same
            // keys, so bytes written here decode on the receiving side.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            byteBufferMarshaller = config.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(NativeIsolate isolate, long handle) {
            super(isolate, handle);
        }

        @Override
        public void sendBinary(ByteBuffer buffer) throws IOException {
            // The entered isolate thread's id becomes the first native argument, and the thread
            // must be released by leave() in the finally block below.
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // The output is presized from inferSize before write fills it. The resulting array
                // is the payload that sendBinary0 carries to EndPoint.sendBinary.
                BinaryOutput.ByteArrayBinaryOutput data = BinaryOutput.ByteArrayBinaryOutput.create(byteBufferMarshaller.inferSize(buffer));
                byteBufferMarshaller.write(data, buffer);
                sendBinary0(isolateThread.getIsolateThreadId(), getHandle(), data.getArray());
            } catch (ForeignException e) {
                // A ForeignException carries a failure raised in the other isolate.
                // throwOriginalException decodes it with throwableMarshaller, so callers see the
                // receiver's own exception, such as an IOException, rather than the wrapper.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void sendClose() throws IOException {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // Close carries no payload, so only the thread id and the handle cross over.
                sendClose0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void sendPing(ByteBuffer buffer) throws IOException {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // Uses the same encoding as sendBinary; only the native target, EndPoint.sendPing,
                // differs.
                BinaryOutput.ByteArrayBinaryOutput data = BinaryOutput.ByteArrayBinaryOutput.create(byteBufferMarshaller.inferSize(buffer));
                byteBufferMarshaller.write(data, buffer);
                sendPing0(isolateThread.getIsolateThreadId(), getHandle(), data.getArray());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void sendPong(ByteBuffer buffer) throws IOException {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // Uses the same encoding as sendBinary, but the call lands in EndPoint.sendPong.
                BinaryOutput.ByteArrayBinaryOutput data = BinaryOutput.ByteArrayBinaryOutput.create(byteBufferMarshaller.inferSize(buffer));
                byteBufferMarshaller.write(data, buffer);
                sendPong0(isolateThread.getIsolateThreadId(), getHandle(), data.getArray());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void sendText(String text) throws IOException {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // The String is passed as a JNI argument without marshalling; EndPoint.sendText
                // turns it back into a Java String.
                sendText0(isolateThread.getIsolateThreadId(), getHandle(), text);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Implemented by EndPoint.sendBinary. The CEntryPoint name there is this method's
         * JNI-mangled name, where _00024 encodes the $ of the nested class name.
         */
        private static native void sendBinary0(long isolateThreadId, long objectHandle, byte[] data) throws IOException;

        private static native void sendClose0(long isolateThreadId, long objectHandle) throws IOException;

        private static native void sendPing0(long isolateThreadId, long objectHandle, byte[] data) throws IOException;

        private static native void sendPong0(long isolateThreadId, long objectHandle, byte[] data) throws IOException;

        private static native void sendText0(long isolateThreadId, long objectHandle, String text) throws IOException;
    }

    /**
     * Receiving side, running inside the isolate. Each static method is a C entry point reached
     * through JNI from a StartPoint native method; it resolves the handle and forwards to the real
     * MessageEndpoint.
     */
    private static final class EndPoint {

        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            byteBufferMarshaller = config.lookupMarshaller(ByteBuffer.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        /**
         * The include class decides whether this entry point is built into the image. isolateId,
         * marked IsolateThreadContext, is the isolate thread id that StartPoint passed, and it is
         * the thread this call runs in.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeMessageEndpointGen_00024StartPoint_sendBinary0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void sendBinary(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle, JByteArray buffer) {
            // The outer try also catches failures from closing the JNIMethodScope. Every throwable
            // is turned into a JNI exception for the caller instead of propagating out of the
            // entry point.
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeMessageEndpointGen::sendBinary", jniEnv)) {
                    // Maps the handle sent by StartPoint back to the MessageEndpoint object
                    // registered in this isolate.
                    MessageEndpoint __actualReceiver = NativeObjectHandles.resolve(handle, MessageEndpoint.class);
                    final int __buffer0Size = 256;
                    // A 256-byte stack buffer lets small payloads avoid a native heap allocation.
                    CCharPointer __buffer0 = StackValue.get(__buffer0Size);
                    int dataLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                    // Payloads of up to 256 bytes use the stack buffer, and larger ones get
                    // malloc'd memory of exactly dataLength bytes. For example, 100 bytes uses the
                    // stack, while 1000 bytes allocates 1000.
                    CCharPointer data = dataLength <= __buffer0Size ? __buffer0 : UnmanagedMemory.malloc(dataLength);
                    try {
                        // Copies the whole Java byte array into native memory, where BinaryInput
                        // reads it for the marshaller.
                        JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, dataLength, data);
                        BinaryInput input = BinaryInput.create(data, dataLength);
                        final ByteBuffer __converted_arg0 = byteBufferMarshaller.read(input);
                        __actualReceiver.sendBinary(__converted_arg0);
                    } finally {
                        // Only malloc'd memory is freed here, since the stack buffer goes away
                        // with the frame. Doing this in finally means a failing read or receiver
                        // call does not leak.
                        if (data != __buffer0) {
                            UnmanagedMemory.free(data);
                        }
                    }
                }
            } catch (Throwable t) {
                // Encodes the throwable with throwableMarshaller and raises it in the calling JVM
                // through JNI. StartPoint catches it as a ForeignException and rethrows the
                // original.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeMessageEndpointGen_00024StartPoint_sendClose0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void sendClose(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle) {
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeMessageEndpointGen::sendClose", jniEnv)) {
                    MessageEndpoint __actualReceiver = NativeObjectHandles.resolve(handle, MessageEndpoint.class);
                    // Close has no arguments to decode, so the resolved receiver is called
                    // directly.
                    __actualReceiver.sendClose();
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeMessageEndpointGen_00024StartPoint_sendPing0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void sendPing(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle, JByteArray buffer) {
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeMessageEndpointGen::sendPing", jniEnv)) {
                    MessageEndpoint __actualReceiver = NativeObjectHandles.resolve(handle, MessageEndpoint.class);
                    // Uses the same stack-or-malloc buffering as sendBinary, with the same
                    // 256-byte threshold.
                    final int __buffer0Size = 256;
                    CCharPointer __buffer0 = StackValue.get(__buffer0Size);
                    int dataLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                    CCharPointer data = dataLength <= __buffer0Size ? __buffer0 : UnmanagedMemory.malloc(dataLength);
                    try {
                        JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, dataLength, data);
                        BinaryInput input = BinaryInput.create(data, dataLength);
                        final ByteBuffer __converted_arg0 = byteBufferMarshaller.read(input);
                        __actualReceiver.sendPing(__converted_arg0);
                    } finally {
                        if (data != __buffer0) {
                            UnmanagedMemory.free(data);
                        }
                    }
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeMessageEndpointGen_00024StartPoint_sendPong0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void sendPong(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle, JByteArray buffer) {
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeMessageEndpointGen::sendPong", jniEnv)) {
                    MessageEndpoint __actualReceiver = NativeObjectHandles.resolve(handle, MessageEndpoint.class);
                    // Uses the same stack-or-malloc buffering and 256-byte threshold as
                    // sendBinary.
                    final int __buffer0Size = 256;
                    CCharPointer __buffer0 = StackValue.get(__buffer0Size);
                    int dataLength = JNIUtil.GetArrayLength(jniEnv, buffer);
                    CCharPointer data = dataLength <= __buffer0Size ? __buffer0 : UnmanagedMemory.malloc(dataLength);
                    try {
                        JNIUtil.GetByteArrayRegion(jniEnv, buffer, 0, dataLength, data);
                        BinaryInput input = BinaryInput.create(data, dataLength);
                        final ByteBuffer __converted_arg0 = byteBufferMarshaller.read(input);
                        __actualReceiver.sendPong(__converted_arg0);
                    } finally {
                        if (data != __buffer0) {
                            UnmanagedMemory.free(data);
                        }
                    }
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeMessageEndpointGen_00024StartPoint_sendText0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void sendText(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle, JString text) {
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeMessageEndpointGen::sendText", jniEnv)) {
                    MessageEndpoint __actualReceiver = NativeObjectHandles.resolve(handle, MessageEndpoint.class);
                    // createString converts the JNI string into a Java String in this isolate
                    // before the receiver sees it.
                    final String __converted_arg0 = JNIUtil.createString(jniEnv, text);
                    __actualReceiver.sendText(__converted_arg0);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }
    }
}
