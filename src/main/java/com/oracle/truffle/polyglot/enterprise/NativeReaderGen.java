/*
 * Carries java.io.Reader calls across an isolate boundary. StartPoint is the NativeReader the
 * caller holds: each of its overrides enters the isolate of isolateReader, passes the isolate
 * thread id and the reader's handle to a static native method, and leaves the thread in a finally
 * block. EndPoint holds the C entry points those native methods bind to by their JNI names; each
 * one resolves the handle to the real Reader inside the isolate and runs the same operation there.
 * A Throwable raised on that side is marshalled with throwableMarshaller, raised through JNI, and
 * rebuilt as the original exception by the StartPoint method that made the call.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.Reader;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.c.function.CEntryPoint;

/**
 * javac's "try" lint warns when a try-with-resources variable is never used in the body, which is
 * the case for every JNIMethodScope below.
 */
@SuppressWarnings("try")
final class NativeReaderGen {

    static NativeReader createHSToNative(NativeObject receiver) {
        return new NativeReaderGen.StartPoint(receiver);
    }

    static NativeReader createNativeToNative(NativeObject receiver) {
        return new NativeReaderGen.StartPoint(receiver);
    }

    /**
     * inImageCode() is true when running inside a native image, so that path takes
     * createNativeToNative and a JVM run takes createHSToNative; both factories return a
     * StartPoint wrapping the same receiver.
     */
    static NativeReader create(NativeObject receiver) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(receiver);
        } else {
            return createHSToNative(receiver);
        }
    }

    /**
     * Caller-side Reader whose stream state (position, mark, closed flag) lives in the Reader that
     * the handle names inside the isolate, not in this object.
     */
    private static final class StartPoint extends NativeReader {

        /**
         * Looked up once per class; it must match the marshaller EndPoint uses, since it decodes
         * the Throwable that EndPoint encoded.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeObject receiver) {
            super(receiver);
        }

        @Override
        @SuppressWarnings("try")
        public void close() throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            // The isolate has to be entered first because the native call needs the id of an
            // attached isolate thread; the finally block leaves it even when the call throws.
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                NativeReaderGen.StartPoint.close0(isolateThread.getIsolateThreadId(), isolateReader.getHandle());
            } catch (ForeignException foreignException) {
                // Rebuilds the exception raised inside the isolate from its marshalled form, so
                // the caller sees that exception instead of the ForeignException wrapper.
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public void mark(int readAheadLimit) throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                // readAheadLimit is passed through unchanged; the mark is recorded by the remote
                // reader, so a later reset on this object rewinds that reader.
                NativeReaderGen.StartPoint.mark0(isolateThread.getIsolateThreadId(), isolateReader.getHandle(), readAheadLimit);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public boolean markSupported() {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                return NativeReaderGen.StartPoint.markSupported0(isolateThread.getIsolateThreadId(), isolateReader.getHandle());
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public int read() throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                // Returns whatever the remote read returns, including -1 at end of stream.
                return NativeReaderGen.StartPoint.read0(isolateThread.getIsolateThreadId(), isolateReader.getHandle());
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public int read(char[] cbuf, int off, int len) throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                // cbuf is passed as a Java array reference; the entry point writes the chars into
                // it through JNI at off, so no copy is made here.
                return NativeReaderGen.StartPoint.read0(isolateThread.getIsolateThreadId(), isolateReader.getHandle(), cbuf, off, len);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public boolean ready() throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                return NativeReaderGen.StartPoint.ready0(isolateThread.getIsolateThreadId(), isolateReader.getHandle());
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public void reset() throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                NativeReaderGen.StartPoint.reset0(isolateThread.getIsolateThreadId(), isolateReader.getHandle());
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        @SuppressWarnings("try")
        public long skip(long n) throws IOException {
            NativeIsolate isolate = isolateReader.getIsolate();
            NativeIsolateThread isolateThread = isolate.enter();
            try {
                // Returns the remote reader's count of chars actually skipped, which may be less
                // than n.
                return NativeReaderGen.StartPoint.skip0(isolateThread.getIsolateThreadId(), isolateReader.getHandle(), n);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * These native methods have no Java bodies; the JVM links each one to the EndPoint entry
         * point whose exported name follows JNI mangling for NativeReaderGen$StartPoint plus the
         * method name.
         */
        private static native void close0(long isolateThreadId, long handle) throws IOException;

        private static native void mark0(long isolateThreadId, long handle, int readAheadLimit) throws IOException;

        private static native boolean markSupported0(long isolateThreadId, long handle);

        private static native int read0(long isolateThreadId, long handle) throws IOException;

        /**
         * Overloads read0, so its JNI name must carry the argument signature to tell it apart from
         * the two-argument form.
         */
        private static native int read0(long isolateThreadId, long handle, char[] cbuf, int off, int len) throws IOException;

        private static native boolean ready0(long isolateThreadId, long handle) throws IOException;

        private static native void reset0(long isolateThreadId, long handle) throws IOException;

        private static native long skip0(long isolateThreadId, long handle, long n) throws IOException;
    }

    /**
     * Isolate-side half: its static methods are reached only through the exported C symbols, never
     * by Java calls.
     */
    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * "_00024" is JNI's escape for '$', so this symbol binds to StartPoint.close0; include
         * decides whether the entry point is built into the image at all.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void close(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle) {
            // The scope ties this call to the JNI environment it came in on and is closed by
            // try-with-resources before the method returns.
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::close", jniEnv)) {
                // Handle comes from isolateReader.getHandle() on the caller side and must still
                // refer to a Reader here.
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                reader.close();
            } catch (Throwable throwable) {
                // Instead of letting the Throwable escape the C entry point, it is encoded and
                // left pending on jniEnv, which the caller sees as a ForeignException.
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void mark(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle, int readAheadLimit) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::mark", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                reader.mark(readAheadLimit);
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean markSupported(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::markSupported", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                return reader.markSupported();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
                // Placeholder required by the signature; with a JNI exception pending, the JVM
                // throws it in the caller and ignores this value.
                return false;
            }
        }

        /**
         * The "__JJ" suffix marks the read0(long, long) overload.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::read", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                return reader.read();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
                return 0;
            }
        }

        /**
         * "__JJ_3CII" encodes the signature (long, long, char[], int, int); "_3C" is JNI's form
         * for char[].
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_read0__JJ_3CII", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int read(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle, JNI.JCharArray array, int off, int len) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::read", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                // The caller's array stays in the JVM, so the chars are read into a local buffer
                // starting at 0 and copied across afterwards; a negative len makes this allocation
                // throw, and that error reaches the caller through the catch below.
                char[] buffer = new char[len];
                int read = reader.read(buffer, 0, len);
                // Copies only when chars arrived, so -1 at end of stream and 0 leave the array
                // untouched. Example: off = 4, len = 8, read = 5 copies buffer[0..4] into
                // array[4..8].
                if (read > 0) {
                    JNIUtil.arrayCopy(jniEnv, buffer, 0, array, off, read);
                }
                // Passed back unchanged, so the caller sees -1 at end of stream just as a local
                // Reader would report it.
                return read;
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
                // Placeholder only; the pending JNI exception replaces this result in the caller.
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_ready0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean ready(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::ready", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                return reader.ready();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static void reset(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::reset", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                // Rewinds to the mark set by an earlier mark0 on the same handle, if the Reader
                // supports marks.
                reader.reset();
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long skip(JNI.JNIEnv jniEnv, JNI.JClass clazz, @CEntryPoint.IsolateThreadContext long isolateThreadId, long handle, long n) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::skip", jniEnv)) {
                Reader reader = NativeObjectHandles.resolve(handle, Reader.class);
                // The count of chars actually skipped is returned as-is, including 0 when nothing
                // could be skipped.
                return reader.skip(n);
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, NativeReaderGen.EndPoint.throwableMarshaller).throwUsingJNI(jniEnv);
                // Placeholder only; the pending JNI exception replaces this result in the caller.
                return 0L;
            }
        }
    }
}
