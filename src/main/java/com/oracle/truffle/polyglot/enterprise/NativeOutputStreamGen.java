/*
 * Presents an OutputStream that lives in another isolate as a local NativeOutputStream. StartPoint
 * wraps a NativeObject carrying the isolate and handle; each of close, flush and the two write
 * methods enters the isolate, calls the matching native method with the thread id and handle, and
 * leaves the thread in finally. EndPoint holds the C entry points, bound by JNI name to those
 * native methods, which resolve the handle to the real OutputStream and run the same call on it.
 * Any throwable there, IOException included, becomes a pending JNI exception that StartPoint
 * catches as ForeignException and rethrows as the original throwable.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.c.function.CEntryPoint;

final class NativeOutputStreamGen {

    /**
     * The factories take a NativeObject that already pairs the isolate with the handle, as the
     * input stream and reader bridges do.
     */
    static NativeOutputStream createHSToNative(NativeObject isolateOutputStream) {
        return new StartPoint(isolateOutputStream);
    }

    static NativeOutputStream createNativeToNative(NativeObject isolateOutputStream) {
        return new StartPoint(isolateOutputStream);
    }

    static NativeOutputStream create(NativeObject isolateOutputStream) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolateOutputStream);
        } else {
            return createHSToNative(isolateOutputStream);
        }
    }

    private static final class StartPoint extends NativeOutputStream {

        /**
         * Initialized inline; it is the only marshaller needed because the stream calls pass plain
         * ints and arrays.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeObject isolateOutputStream) {
            super(isolateOutputStream);
        }

        @Override
        public void close() throws java.io.IOException {
            // isolateOutputStream is inherited from NativeOutputStream and supplies both the
            // isolate to enter and the handle to pass.
            NativeIsolateThread isolateThread = isolateOutputStream.getIsolate().enter();
            try {
                close0(isolateThread.getIsolateThreadId(), isolateOutputStream.getHandle());
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void flush() throws java.io.IOException {
            NativeIsolateThread isolateThread = isolateOutputStream.getIsolate().enter();
            try {
                flush0(isolateThread.getIsolateThreadId(), isolateOutputStream.getHandle());
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * The int is passed unchanged; the receiving OutputStream.write(int) keeps only its low
         * eight bits under the OutputStream contract.
         */
        @Override
        public void write(int value) throws java.io.IOException {
            NativeIsolateThread isolateThread = isolateOutputStream.getIsolate().enter();
            try {
                write0(isolateThread.getIsolateThreadId(), isolateOutputStream.getHandle(), value);
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            NativeIsolateThread isolateThread = isolateOutputStream.getIsolate().enter();
            try {
                // The caller's array is passed whole together with the offset and length; the
                // receiving side copies out only the requested range.
                write0(isolateThread.getIsolateThreadId(), isolateOutputStream.getHandle(), b, off, len);
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        private static native void close0(long isolateThreadId, long nativeHandle) throws java.io.IOException;

        private static native void flush0(long isolateThreadId, long nativeHandle) throws java.io.IOException;

        /**
         * Two overloads share the name write0, so their JNI names carry signature suffixes and
         * each binds to its own entry point below.
         */
        private static native void write0(long isolateThreadId, long nativeHandle, int value) throws java.io.IOException;

        private static native void write0(long isolateThreadId, long nativeHandle, byte[] array, int offset, int length) throws java.io.IOException;
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOutputStreamGen_00024StartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle) {
            // The scope binds the JNI environment for this call; try-with-resources closes it
            // before the catch block runs.
            try (JNIMethodScope scope = new JNIMethodScope("NativeOutputStreamGen::close", env)) {
                java.io.OutputStream impl = NativeObjectHandles.resolve(nativeHandle, java.io.OutputStream.class);
                impl.close();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOutputStreamGen_00024StartPoint_flush0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void flush(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeOutputStreamGen::flush", env)) {
                java.io.OutputStream impl = NativeObjectHandles.resolve(nativeHandle, java.io.OutputStream.class);
                impl.flush();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
            }
        }

        /**
         * The __JJI suffix matches the overload taking long, long, int, so this entry point serves
         * write(int) only.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOutputStreamGen_00024StartPoint_write0__JJI", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void write(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle, int value) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeOutputStreamGen::write", env)) {
                java.io.OutputStream impl = NativeObjectHandles.resolve(nativeHandle, java.io.OutputStream.class);
                impl.write(value);
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
            }
        }

        /**
         * The __JJ_3BII suffix matches the overload taking long, long, byte[], int, int.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOutputStreamGen_00024StartPoint_write0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void write(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle, JNI.JByteArray array, int offset, int length) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeOutputStreamGen::write", env)) {
                java.io.OutputStream impl = NativeObjectHandles.resolve(nativeHandle, java.io.OutputStream.class);
                // A fresh array of exactly length bytes receives the range, so with offset 10 and
                // length 4 the bytes at 10 to 13 land at 0 to 3; a negative length throws
                // NegativeArraySizeException, which is sent back like any other throwable.
                byte[] hsBuffer0 = new byte[length];
                JNIUtil.arrayCopy(env, array, offset, hsBuffer0, 0, length);
                // The copy already starts at zero, so the whole new array is written with offset
                // 0.
                impl.write(hsBuffer0, 0, length);
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
            }
        }
    }
}
