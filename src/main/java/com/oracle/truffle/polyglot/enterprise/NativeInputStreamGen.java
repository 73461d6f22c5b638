/*
 * Bridges java.io.InputStream calls across an isolate boundary through JNI. StartPoint is the
 * calling-side stream. Each of its overrides enters the isolate that owns the real stream, calls a
 * static native method with the isolate thread id and the object handle, and then leaves again.
 * EndPoint holds the matching C entry points: each resolves the handle to the real InputStream,
 * runs the same method and turns the result into a JNI value. Far-side exceptions are serialized
 * with throwableMarshaller and raised through JNI, and the calling side turns the resulting
 * ForeignException back into the original exception.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;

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
import org.graalvm.word.WordFactory;

final class NativeInputStreamGen {

    /**
     * Both factories construct the same StartPoint around orig. The chosen direction therefore
     * does not change how the proxy behaves.
     */
    static NativeInputStream createHSToNative(NativeObject orig) {
        return new NativeInputStreamGen.StartPoint(orig);
    }

    static NativeInputStream createNativeToNative(NativeObject orig) {
        return new NativeInputStreamGen.StartPoint(orig);
    }

    /**
     * ImageInfo.inImageCode() is true when this code runs inside a native image, which selects
     * createNativeToNative. On a regular JVM it selects createHSToNative, and either way the
     * result wraps orig.
     */
    static NativeInputStream create(NativeObject orig) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(orig);
        } else {
            return createHSToNative(orig);
        }
    }

    /**
     * Every override keeps the same order: enter the isolate of isolateInputStream, pass the
     * entered thread's id and the stream's handle to the native method, map ForeignException to
     * the original exception, and leave in finally. The enter and leave calls must stay paired on
     * every path, including exceptional ones.
     */
    private static final class StartPoint extends NativeInputStream {

        /**
         * Shared by all overrides to rebuild the original Throwable from a ForeignException. It is
         * looked up once, when the class initialises, from the same config that EndPoint uses.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeObject orig) {
            super(orig);
        }

        @Override
        public int available() throws IOException {
            // Enter runs before the try, so if entering fails the finally block never calls leave
            // on a thread that was not entered. The thread id passed on tells the far side which
            // isolate thread to run on.
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return available0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                // A failure on the far side arrives here as ForeignException. The marshaller
                // rebuilds the exception the real stream threw, so callers see that exception
                // rather than the transport wrapper.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                // Leaving in finally pairs with the enter above even when the native call throws.
                isolateThread.leave();
            }
        }

        @Override
        public void close() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                close0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void mark(int readaheadLimit) {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                mark0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), readaheadLimit);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public boolean markSupported() {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return markSupported0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public int read() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * The caller's array b goes across as it is, together with off and len. The far side fills
         * b starting at off, and the returned count is the stream's own result, or -1 at end of
         * stream.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), b, off, len);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public byte[] readAllBytes() throws IOException {
            // The array is built by the far-side stream and copied into a new array for this side,
            // so the result belongs to the caller.
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return readAllBytes0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public byte[] readNBytes(int len) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return readNBytes0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), len);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public int readNBytes(byte[] b, int off, int len) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return readNBytes0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), b, off, len);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void reset() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                reset0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public long skip(long n) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return skip0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), n);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void skipNBytes(long n) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                skipNBytes0(isolateThread.getIsolateThreadId(), isolateInputStream.getHandle(), n);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * These native declarations are linked by JNI name to the EndPoint entry points. Each
         * takes the isolate thread id first and the stream handle second, followed by the Java
         * method's own arguments.
         */
        private static native int available0(long $threadId, long $handle) throws IOException;

        private static native void close0(long $threadId, long $handle) throws IOException;

        private static native void mark0(long $threadId, long $handle, int readaheadLimit);

        private static native boolean markSupported0(long $threadId, long $handle);

        private static native int read0(long $threadId, long $handle) throws IOException;

        private static native int read0(long $threadId, long $handle, byte[] b, int off, int len) throws IOException;

        private static native byte[] readAllBytes0(long $threadId, long $handle) throws IOException;

        private static native byte[] readNBytes0(long $threadId, long $handle, int len) throws IOException;

        private static native int readNBytes0(long $threadId, long $handle, byte[] b, int off, int len) throws IOException;

        private static native void reset0(long $threadId, long $handle) throws IOException;

        private static native long skip0(long $threadId, long $handle, long n) throws IOException;

        private static native void skipNBytes0(long $threadId, long $handle, long n) throws IOException;
    }

    /**
     * Far-side counterparts of StartPoint's native methods. Each runs inside a JNIMethodScope tied
     * to the incoming JNIEnv, resolves $handle to the real InputStream and delegates to it. On any
     * Throwable it serializes the exception and raises it through JNI, then returns a placeholder
     * value.
     */
    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * The entry-point name is the JNI mangled name of StartPoint.available0, where _00024
         * encodes the '$' of the nested class name; this is what lets the JVM bind the native
         * declaration to this function. $c is the receiving class and is unused. $threadId, marked
         * as the isolate thread context, runs the call on the thread that StartPoint entered.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_available0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int available(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::available", $env)) {
                // The long handle maps back to the InputStream object registered in this isolate,
                // typed as InputStream.class.
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                int $result = $this.available();
                return $result;
            } catch (Throwable $throwable) {
                // throwUsingJNI raises the serialized exception in the JNI environment. Under JNI
                // rules the Java caller then throws that pending exception and ignores the 0
                // returned next.
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::close", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                $this.close();
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void mark(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        int readaheadLimit) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::mark", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                $this.mark(readaheadLimit);
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean markSupported(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::markSupported", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                boolean $result = $this.markSupported();
                return $result;
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return false;
            }
        }

        /**
         * The __JJ suffix is JNI's overload signature for two longs. It tells this read0 apart
         * from the array variant, whose _3BII suffix adds byte[], int, int.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::read", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                int $result = $this.read();
                return $result;
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_read0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        JNI.JByteArray b,
                        int off,
                        int len) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::read", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                // b is only a JNI reference to an array in the other heap, so the bytes are read
                // into a local buffer of len and then copied over. Example: with len 8, off 2 and
                // a stream that returns 5, buffer[0..5) lands in b[2..7). A negative len makes new
                // byte[len] throw, and that is reported like any other failure.
                byte[] buffer = new byte[len];
                int $result = $this.read(buffer, 0, len);
                // Only positive counts are copied. A result of -1 at end of stream, or 0, leaves b
                // untouched, and the count is returned unchanged.
                if ($result > 0) {
                    JNIUtil.arrayCopy($env, buffer, 0, b, off, $result);
                }
                return $result;
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_readAllBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray readAllBytes(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            // The scope is created outside the try-with-resources so it stays reachable after
            // being closed. The JNI array is stored with setObjectResult and read back by
            // getObjectResult only after the scope has closed.
            JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::readAllBytes", $env);
            try (JNIMethodScope $closeableScope = $scope) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                byte[] $result = $this.readAllBytes();
                // createHSArray copies the local byte[] into a new array reachable through $env. A
                // plain array of this isolate could not be handed back through JNI.
                $scope.setObjectResult(JNIUtil.createHSArray($env, $result));
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                // On failure a null reference is stored so that the getObjectResult read below
                // still has a defined value. The pending exception takes precedence on the Java
                // side.
                $scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) $scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_readNBytes0__JJI", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray readNBytes(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        int len) {
            JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::readNBytes", $env);
            try (JNIMethodScope $closeableScope = $scope) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                // readNBytes may return fewer than len bytes when the stream ends first. The
                // length of the returned array, not len, tells the caller how much was read.
                byte[] $result = $this.readNBytes(len);
                $scope.setObjectResult(JNIUtil.createHSArray($env, $result));
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                $scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) $scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_readNBytes0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int readNBytes(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        JNI.JByteArray b,
                        int off,
                        int len) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::readNBytes", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                // Read into a local buffer and copy the bytes back into the caller's array.
                byte[] buffer = new byte[len];
                // Unlike read, readNBytes keeps reading until it has len bytes or reaches end of
                // stream, and it returns 0 rather than -1 at end. The count therefore equals the
                // number of bytes to copy.
                int $result = $this.readNBytes(buffer, 0, len);
                if ($result > 0) {
                    JNIUtil.arrayCopy($env, buffer, 0, b, off, $result);
                }
                return $result;
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void reset(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::reset", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                $this.reset();
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long skip(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        long n) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::skip", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                // The count actually skipped, which may be less than n, is returned to the caller
                // as it is.
                long $result = $this.skip(n);
                return $result;
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_skipNBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void skipNBytes(
                        JNI.JNIEnv $env,
                        JNI.JClass $c,
                        @CEntryPoint.IsolateThreadContext long $threadId,
                        long $handle,
                        long n) {
            try (JNIMethodScope $scope = new JNIMethodScope("NativeInputStreamGen::skipNBytes", $env)) {
                InputStream $this = NativeObjectHandles.resolve($handle, InputStream.class);
                // skipNBytes throws EOFException when the stream ends before n bytes. That
                // exception crosses back like any other and is rethrown by StartPoint.skipNBytes.
                $this.skipNBytes(n);
            } catch (Throwable $throwable) {
                ForeignException.forThrowable($throwable, throwableMarshaller).throwUsingJNI($env);
            }
        }
    }
}
