/*
 * Presents an InputStream of the host as a guest HSInputStream. StartPoint calls the static
 * EndPoint methods over JNI with the host stream as first argument. A bulk read hands the host a
 * fresh Java byte array of the requested length, which the host fills; the bytes read are then
 * copied into the caller's range and the local reference is dropped.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;

/**
 * Forwards available, close, single-byte read and ranged read from guest code to a host
 * InputStream, each as one JNI call to a static EndPoint method. The EndPoint class and method
 * lookups are made once and kept in a JNIData shared by all StartPoint instances. A Throwable
 * raised on the host is wrapped by EndPoint in a ForeignException using the Throwable marshaller,
 * and the guest rebuilds it with the same marshaller. InputStream methods not overridden here,
 * such as skip and read(byte[]), use the superclass versions, which go through the overridden
 * reads.
 */
final class HSInputStreamGen {

    /**
     * The env is used only to fill the JNIData cache on first use; each later call takes its env
     * from the current JNIMethodScope.
     */
    static HSInputStream createNativeToHS(HSPolyglotObject hostInputStream, JNI.JNIEnv env) {
        return new StartPoint(hostInputStream, env);
    }

    private static final class StartPoint extends HSInputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Filled by the first StartPoint built and reused by every later one, since the
             * lookups do not depend on a stream instance.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod availableMethod;
            final JNICalls.JNIMethod closeMethod;
            final JNICalls.JNIMethod readMethod;
            final JNICalls.JNIMethod readArrayMethod;

            /**
             * Each signature string must match the EndPoint method it names, e.g.
             * "(Ljava/io/InputStream;[B)I" is read(InputStream, byte[]) returning int; retyping an
             * EndPoint method without updating its string makes this lookup fail.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                availableMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "available", "(Ljava/io/InputStream;)I");
                closeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/io/InputStream;)V");
                readMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "read", "(Ljava/io/InputStream;)I");
                readArrayMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "read", "(Ljava/io/InputStream;[B)I");
            }
        }

        final JNIData jniMethods_;

        StartPoint(HSPolyglotObject hostInputStream, JNI.JNIEnv env) {
            super(hostInputStream);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        public int available() throws IOException {
            try {
                // A JNIEnv is valid only on its own thread, so the env comes from the current
                // scope rather than from the constructor.
                JNI.JNIEnv env = JNIMethodScope.env();
                // One stack slot, living only for this call, carries the host stream handle as the
                // receiver argument of EndPoint.available.
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostInputStream.getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.availableMethod, jniArgs);
            } catch (ForeignException fe) {
                // The host Throwable was encoded by EndPoint with the same marshaller and is
                // rebuilt here, so the caller gets it instead of the ForeignException.
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostInputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public int read() throws IOException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostInputStream.getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.readMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Throws IndexOutOfBoundsException if off or len is negative or off + len exceeds
            // b.length, before any JNI work.
            Objects.checkFromIndexSize(off, len, b.length);
            // A zero-length request returns 0 without a host call, as InputStream requires.
            if (len == 0) {
                return 0;
            }
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JByteArray array = JNIUtil.NewByteArray(env, len);
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostInputStream.getHandle());
                jniArgs.addressOf(1).setJObject(array);
                int read = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.readArrayMethod, jniArgs);
                // Only bytes actually read are copied; -1 at end of stream copies nothing and is
                // returned as is. Example: off = 5, len = 10, the host reads 4 bytes into
                // array[0..3], these land in b[5..8] and 4 is returned.
                if (read > 0) {
                    JNIUtil.arrayCopy(env, array, 0, b, off, read);
                }
                JNIUtil.DeleteLocalRef(env, array);
                return read;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    /**
     * Runs on the host; each entry point receives the host stream as its first argument and wraps
     * any Throwable, Errors included, for the guest.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static int available(InputStream receiver) {
            try {
                return receiver.available();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(InputStream receiver) {
            try {
                receiver.close();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int read(InputStream receiver) {
            try {
                return receiver.read();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int read(InputStream receiver, byte[] b) {
            try {
                // Reads into the whole temporary array, whose length is the guest's len, so by the
                // InputStream contract the count is at most len.
                return receiver.read(b, 0, b.length);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
