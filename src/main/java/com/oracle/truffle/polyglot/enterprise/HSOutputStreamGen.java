/*
 * Presents an OutputStream of the host as a guest HSOutputStream. StartPoint calls the static
 * EndPoint methods over JNI with the host stream as first argument; byte ranges cross as a fresh
 * Java byte array holding just the range, whose local reference is dropped after the call so that
 * long-running guest code writing in a loop does not pile up local references.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.OutputStream;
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
 * Forwards close, flush and both write forms of a guest stream to the host OutputStream passed to
 * createNativeToHS, each as one JNI call to a static EndPoint method. The EndPoint class and its
 * method lookups are cached once in JNIData for all StartPoint instances. Host exceptions are
 * wrapped by EndPoint in a ForeignException and rebuilt on the guest through the shared Throwable
 * marshaller. write(byte[]) without a range uses the superclass version, which goes through the
 * ranged write here.
 */
final class HSOutputStreamGen {

    /**
     * The env only fills the JNIData cache on first use; calls take theirs from the current
     * JNIMethodScope.
     */
    static HSOutputStream createNativeToHS(HSPolyglotObject hostOutputStream, JNI.JNIEnv env) {
        return new StartPoint(hostOutputStream, env);
    }

    private static final class StartPoint extends HSOutputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Filled by the first StartPoint built and reused by later ones.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod closeMethod;
            final JNICalls.JNIMethod flushMethod;
            final JNICalls.JNIMethod writeMethod;
            final JNICalls.JNIMethod writeArrayMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                closeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/io/OutputStream;)V");
                flushMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "flush", "(Ljava/io/OutputStream;)V");
                writeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;I)V");
                writeArrayMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;[B)V");
            }
        }

        final JNIData jniMethods_;

        StartPoint(HSPolyglotObject hostOutputStream, JNI.JNIEnv env) {
            super(hostOutputStream);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        public void close() throws IOException {
            try {
                // A JNIEnv belongs to one thread, so each call takes the env of the current scope.
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostOutputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostOutputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.flushMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostOutputStream.getHandle());
                // The whole int crosses; the host's OutputStream.write(int) keeps only the low
                // eight bits, e.g. 0x141 writes 0x41.
                jniArgs.addressOf(1).setInt(b);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.writeMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // An out-of-range off or len throws IndexOutOfBoundsException before any JNI work.
            Objects.checkFromIndexSize(off, len, b.length);
            // Unlike the read side, len 0 is not short-circuited: a zero-length array still
            // crosses and the host writes an empty array.
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JByteArray array = JNIUtil.NewByteArray(env, len);
                // The new array holds exactly the range, e.g. off = 3, len = 4 copies b[3..6] into
                // array[0..3], so the host writes it without an offset.
                JNIUtil.arrayCopy(env, b, off, array, 0, len);
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostOutputStream.getHandle());
                jniArgs.addressOf(1).setJObject(array);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.writeArrayMethod, jniArgs);
                JNIUtil.DeleteLocalRef(env, array);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    /**
     * Runs on the host; each entry point receives the host stream as first argument and wraps any
     * Throwable, Errors included, for the guest.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void close(OutputStream receiver) {
            try {
                receiver.close();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void flush(OutputStream receiver) {
            try {
                receiver.flush();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void write(OutputStream receiver, int b) {
            try {
                receiver.write(b);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void write(OutputStream receiver, byte[] b) {
            try {
                // Writes the whole array, which already holds only the guest's range.
                receiver.write(b);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
