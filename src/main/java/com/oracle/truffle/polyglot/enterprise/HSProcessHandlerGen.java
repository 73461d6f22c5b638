/*
 * Presents a ProcessHandler of the host to the guest. The command crosses by value as one byte
 * array: command line, directory, environment, redirectErrorStream and the three redirects (PIPE,
 * INHERIT, or a guest stream handed over as a handle that the host wraps with
 * NativeOutputStreamGen), next to the guest isolate id. The host Process comes back as an
 * HSProcess whose methods and streams are forwarded to it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Pairs a guest-side StartPoint, which implements ProcessHandler by encoding each call and
 * invoking a static EndPoint method through JNI, with the host-side EndPoint, which decodes the
 * call and forwards it to the host handler or Process. EndPoint wraps any host Throwable in a
 * ForeignException, and the guest caller rethrows it through the same throwable marshaller.
 */
final class HSProcessHandlerGen {

    /**
     * Wraps the host handler referenced by handle. The wrapper keeps its own reference through
     * HSPolyglotObject, which is why callers in this file delete their local reference right after
     * wrapping.
     */
    static ProcessHandler createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    /**
     * Guest proxy for one host ProcessHandler. Its own handle is the first JNI argument to
     * EndPoint.start, and the HSProcess objects it creates reuse its cached JNI data and
     * marshaller.
     */
    private static final class StartPoint extends HSPolyglotObject implements ProcessHandler {

        /**
         * Decodes the host exception carried by a ForeignException, so that start and the
         * HSProcess methods throw that exception in the guest instead of the ForeignException.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Shared by all StartPoint instances and filled by the first constructor call.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod startMethod;
            final JNICalls.JNIMethod getOutputStreamMethod;
            final JNICalls.JNIMethod getInputStreamMethod;
            final JNICalls.JNIMethod getErrorStreamMethod;
            final JNICalls.JNIMethod waitForMethod;
            final JNICalls.JNIMethod exitValueMethod;
            final JNICalls.JNIMethod destroyMethod;
            final JNICalls.JNIMethod isAliveMethod;

            /**
             * Resolves the EndPoint class through the class cache, then its eight entry points.
             * Each descriptor must match the static EndPoint method of the same name; for example
             * "(Ljava/lang/Process;)I" takes a Process and returns int, as waitFor and exitValue
             * do.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                startMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "start", "(Lorg/graalvm/polyglot/io/ProcessHandler;J[B)Ljava/lang/Process;");
                getOutputStreamMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "getOutputStream", "(Ljava/lang/Process;)Ljava/io/OutputStream;");
                getInputStreamMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "getInputStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                getErrorStreamMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "getErrorStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                waitForMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "waitFor", "(Ljava/lang/Process;)I");
                exitValueMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "exitValue", "(Ljava/lang/Process;)I");
                destroyMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "destroy", "(Ljava/lang/Process;)V");
                isAliveMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "isAlive", "(Ljava/lang/Process;)Z");
            }
        }

        final JNIData jniMethods_;

        /**
         * The superclass keeps the host handler reference. The JNI data is built with the first
         * caller's env and reused by later instances, so only the first handler pays for the
         * lookups.
         */
        StartPoint(JNI.JNIEnv env, JNI.JObject handle) {
            super(env, handle);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        /**
         * Encodes the command in the order EndPoint.start reads it, calls the host handler and
         * wraps the host Process it returns. For example the command [ls, -l] with an empty
         * environment, PIPE input, INHERIT output and a stream for errors is written as count 2,
         * two UTF strings, the directory, count 0, the flag, then bytes 0 and 1, then byte 2
         * followed by the stream's handle as a long.
         */
        @Override
        public Process start(ProcessCommand command) throws IOException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                // The size prefix tells EndPoint how many UTF strings to read; an empty command
                // writes 0 and the host builds an empty list.
                out.writeInt(command.getCommand().size());
                for (String s : command.getCommand()) {
                    out.writeUTF(s);
                }
                // Written as a typed value rather than UTF so that a null directory crosses
                // intact; the host casts it back to String.
                out.writeTypedValue(command.getDirectory());
                out.writeInt(command.getEnvironment().size());
                for (Map.Entry<String, String> e : command.getEnvironment().entrySet()) {
                    out.writeUTF(e.getKey());
                    out.writeUTF(e.getValue());
                }
                out.writeBoolean(command.isRedirectErrorStream());
                // The order input, output, error is fixed: EndPoint fills redirects[0], [1] and
                // [2] in this order and passes them to ProcessCommand.create in those positions.
                for (Redirect redirect : new Redirect[]{command.getInputRedirect(), command.getOutputRedirect(), command.getErrorRedirect()}) {
                    if (Redirect.PIPE.equals(redirect)) {
                        out.writeByte(0);
                    } else if (Redirect.INHERIT.equals(redirect)) {
                        out.writeByte(1);
                    } else {
                        // Any redirect other than PIPE or INHERIT is treated as a guest output
                        // stream. Only a long handle from the guest's handle table crosses; the
                        // host combines it with the isolate id to reach the stream.
                        out.writeByte(2);
                        out.writeLong(NativeObjectHandles.create(redirect.getOutputStream()));
                    }
                }
                // Three JNI arguments: the host handler, the raw id of the current isolate, which
                // the host needs to resolve stream handles, and the encoded command.
                JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                JNI.JByteArray array = JNIUtil.createHSArray(env, out.getArray());
                jniArgs.addressOf(2).setJObject(array);
                JNI.JObject process = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.startMethod, jniArgs);
                // The byte array is needed only for the call. The Process local reference is
                // deleted after HSPolyglotObject takes it, so from then on the wrapper holds the
                // host Process.
                JNIUtil.DeleteLocalRef(env, array);
                HSPolyglotObject hostProcess = new HSPolyglotObject(env, process);
                JNIUtil.DeleteLocalRef(env, process);
                return new HSProcess(hostProcess);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Guest Process backed by a host Process. Each method hands the host Process handle to one
         * EndPoint method; as an inner class it uses the enclosing handler's JNI data and
         * marshaller.
         */
        private final class HSProcess extends Process {

            private final HSPolyglotObject hostProcess;

            HSProcess(HSPolyglotObject hostProcess) {
                this.hostProcess = hostProcess;
            }

            /**
             * Calls the method and keeps its host result, dropping the local reference.
             */
            private HSPolyglotObject callObject(JNI.JNIEnv env, JNICalls.JNIMethod method) {
                // Serves the three stream getters; env is a parameter because the caller passes
                // the same env on to the stream wrapper.
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(hostProcess.getHandle());
                    JNI.JObject result = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, method, jniArgs);
                    HSPolyglotObject hostObject = new HSPolyglotObject(env, result);
                    JNIUtil.DeleteLocalRef(env, result);
                    return hostObject;
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            /**
             * Shared by waitFor and exitValue, whose EndPoint methods both take the Process and
             * return int; a host exception, such as InterruptedException from waitFor, is rethrown
             * here.
             */
            private int callInt(JNICalls.JNIMethod method) {
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(hostProcess.getHandle());
                    return ForeignException.getJNICalls().callStaticInt(JNIMethodScope.env(), jniMethods_.endPointClass, method, jniArgs);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            /**
             * Each call asks the host again and returns a new guest stream around a new reference
             * to the host stream.
             */
            @Override
            public OutputStream getOutputStream() {
                JNI.JNIEnv env = JNIMethodScope.env();
                return HSOutputStreamGen.createNativeToHS(callObject(env, jniMethods_.getOutputStreamMethod), env);
            }

            @Override
            public InputStream getInputStream() {
                JNI.JNIEnv env = JNIMethodScope.env();
                return HSInputStreamGen.createNativeToHS(callObject(env, jniMethods_.getInputStreamMethod), env);
            }

            @Override
            public InputStream getErrorStream() {
                JNI.JNIEnv env = JNIMethodScope.env();
                return HSInputStreamGen.createNativeToHS(callObject(env, jniMethods_.getErrorStreamMethod), env);
            }

            @Override
            public int waitFor() throws InterruptedException {
                return callInt(jniMethods_.waitForMethod);
            }

            @Override
            public int exitValue() {
                return callInt(jniMethods_.exitValueMethod);
            }

            @Override
            public void destroy() {
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(hostProcess.getHandle());
                    ForeignException.getJNICalls().callStaticVoid(JNIMethodScope.env(), jniMethods_.endPointClass, jniMethods_.destroyMethod, jniArgs);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public boolean isAlive() {
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(hostProcess.getHandle());
                    return ForeignException.getJNICalls().callStaticBoolean(JNIMethodScope.env(), jniMethods_.endPointClass, jniMethods_.isAliveMethod, jniArgs);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }
        }
    }

    /**
     * Host side of the bridge, called through JNI from StartPoint and HSProcess. Every method
     * catches any Throwable and wraps it in a ForeignException with the marshaller, so the guest
     * can rethrow the host exception.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Decodes the array field by field in the order StartPoint.start wrote it and starts the
         * process with the host handler; the Process itself goes back to the guest as a reference.
         */
        @JNIEntryPoint
        static Process start(ProcessHandler receiver, long isolateId, byte[] data) {
            try {
                BinaryInput in = BinaryInput.create(data);
                List<String> command = new ArrayList<>();
                // Counts down from the size prefix, so a count of zero yields an empty list.
                for (int i = in.readInt(); i > 0; i--) {
                    command.add(in.readUTF());
                }
                String directory = (String) in.readTypedValue();
                Map<String, String> environment = new HashMap<>();
                for (int i = in.readInt(); i > 0; i--) {
                    // Key is read before value because Java evaluates arguments left to right,
                    // matching the write order; a repeated key keeps its last value.
                    environment.put(in.readUTF(), in.readUTF());
                }
                boolean redirectErrorStream = in.readBoolean();
                ProcessHandler.Redirect[] redirects = new ProcessHandler.Redirect[3];
                for (int i = 0; i < redirects.length; i++) {
                    byte kind = in.readByte();
                    // Kinds 0 and 1 map back to PIPE and INHERIT; any other kind reads the next
                    // long as a handle in the guest isolate found by isolateId and wraps it as an
                    // output stream, so the process writes back into the guest.
                    redirects[i] = kind == 0 ? ProcessHandler.Redirect.PIPE
                                    : kind == 1 ? ProcessHandler.Redirect.INHERIT
                                                    : ProcessHandler.Redirect.createRedirectToStream(NativeOutputStreamGen.create(new NativeObject(NativeIsolate.get(isolateId), in.readLong())));
                }
                return receiver.start(ProcessHandler.ProcessCommand.create(command, directory, environment, redirectErrorStream, redirects[0], redirects[1], redirects[2]));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static OutputStream getOutputStream(Process receiver) {
            try {
                return receiver.getOutputStream();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static InputStream getInputStream(Process receiver) {
            try {
                return receiver.getInputStream();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static InputStream getErrorStream(Process receiver) {
            try {
                return receiver.getErrorStream();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int waitFor(Process receiver) {
            try {
                return receiver.waitFor();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int exitValue(Process receiver) {
            try {
                return receiver.exitValue();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void destroy(Process receiver) {
            try {
                receiver.destroy();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isAlive(Process receiver) {
            try {
                return receiver.isAlive();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
