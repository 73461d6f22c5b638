/*
 * Carries PolyglotHostServices calls across JNI in both directions. StartPoint wraps a JNI handle
 * and, for each call, packs that handle plus the arguments into a stack-allocated JValue array. It
 * then invokes the matching static method of EndPoint through cached method IDs. EndPoint forwards
 * to the receiver and wraps any Throwable in a ForeignException encoded with the Throwable
 * marshaller. StartPoint catches that and rethrows the original exception through
 * throwOriginalException. The EndPoint class and method IDs are looked up by the first StartPoint
 * that finds JNIData.cache_ empty, and are reused from then on.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

final class HSPolyglotHostServicesGen {

    /**
     * The handle is passed as the first argument of every EndPoint method, whose receiver
     * parameter is PolyglotHostServices.
     */
    static HSPolyglotHostServices createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    private static final class StartPoint extends HSPolyglotHostServices {

        /**
         * Decodes exceptions that EndPoint encoded with its own Throwable marshaller.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Class and method IDs for EndPoint; each descriptor string must match the EndPoint method
         * signature exactly. For example, attachPolyglotThread(PolyglotHostServices, long, long,
         * long) returning void becomes "(L…PolyglotHostServices;JJJ)V", so changing an EndPoint
         * signature means changing its string here.
         */
        static final class JNIData {

            /**
             * Shared by all StartPoint instances and filled lazily in the constructor.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod attachPolyglotThreadMethod;
            final JNICalls.JNIMethod detachPolyglotThreadMethod;
            final JNICalls.JNIMethod isDefaultProcessHandlerMethod;
            final JNICalls.JNIMethod isInCurrentEngineHostCallbackMethod;
            final JNICalls.JNIMethod isInternalFileSystemMethod;
            final JNICalls.JNIMethod retrieveHostStackOverflowLimitMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                attachPolyglotThreadMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "attachPolyglotThread",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJJ)V");
                detachPolyglotThreadMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "detachPolyglotThread",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJJ)V");
                isDefaultProcessHandlerMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "isDefaultProcessHandler",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;Lorg/graalvm/polyglot/io/ProcessHandler;)Z");
                isInCurrentEngineHostCallbackMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "isInCurrentEngineHostCallback",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJ)Z");
                isInternalFileSystemMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "isInternalFileSystem",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;Lorg/graalvm/polyglot/io/FileSystem;)Z");
                retrieveHostStackOverflowLimitMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true,
                                "retrieveHostStackOverflowLimit",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;)J");
            }
        }

        final JNIData jniMethods_;

        StartPoint(JNI.JNIEnv env, JNI.JObject handle) {
            super(env, handle);
            // The cache is read into a local, built with this env only when empty, and then stored
            // for the next instance.
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        public void attachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Four slots: slot 0 is the receiver handle, then the three limits in parameter
                // order, matching the JJJ of the descriptor.
                JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                jniArgs.addressOf(1).setLong(committedHostStackOverflowLimit);
                jniArgs.addressOf(2).setLong(hostStackOverflowLimit);
                jniArgs.addressOf(3).setLong(hardOverflowLimit);
                ForeignException.getJNICalls().callStaticVoid(env,
                                jniMethods_.endPointClass,
                                jniMethods_.attachPolyglotThreadMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                // Rethrows the exception raised on the EndPoint side; the throw keyword only
                // satisfies the compiler.
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void detachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Same slot layout as attachPolyglotThread.
                JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                jniArgs.addressOf(1).setLong(committedHostStackOverflowLimit);
                jniArgs.addressOf(2).setLong(hostStackOverflowLimit);
                jniArgs.addressOf(3).setLong(hardOverflowLimit);
                ForeignException.getJNICalls().callStaticVoid(env,
                                jniMethods_.endPointClass,
                                jniMethods_.detachPolyglotThreadMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean isDefaultProcessHandler(ProcessHandler handler) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                // A non-null handler must be an HSObject, otherwise the cast fails; null is passed
                // as a JNI null pointer.
                jniArgs.addressOf(1).setJObject(handler != null ? ((HSObject) handler).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env,
                                jniMethods_.endPointClass,
                                jniMethods_.isDefaultProcessHandlerMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean isInCurrentEngineHostCallback(long isolateThread, long currentObject) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Three slots: the receiver handle, then isolateThread and currentObject as longs
                // (JJ in the descriptor).
                JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                jniArgs.addressOf(1).setLong(isolateThread);
                jniArgs.addressOf(2).setLong(currentObject);
                return ForeignException.getJNICalls().callStaticBoolean(env,
                                jniMethods_.endPointClass,
                                jniMethods_.isInCurrentEngineHostCallbackMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                // Same rule as the process handler: a non-null value must be an HSObject, and null
                // becomes a JNI null pointer.
                jniArgs.addressOf(1).setJObject(fileSystem != null ? ((HSObject) fileSystem).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env,
                                jniMethods_.endPointClass,
                                jniMethods_.isInternalFileSystemMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public long retrieveHostStackOverflowLimit() {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Only the receiver handle is passed.
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                // The long returned by EndPoint.retrieveHostStackOverflowLimit is returned
                // unchanged.
                return ForeignException.getJNICalls().callStaticLong(env,
                                jniMethods_.endPointClass,
                                jniMethods_.retrieveHostStackOverflowLimitMethod,
                                jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    /**
     * Static JNI entry points reached from StartPoint; each forwards to the receiver and turns any
     * Throwable into a ForeignException so it can cross back.
     */
    private static class EndPoint {

        /**
         * Encodes thrown exceptions; StartPoint's marshaller decodes them.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void attachPolyglotThread(PolyglotHostServices receiver, long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
            try {
                receiver.attachPolyglotThread(committedHostStackOverflowLimit, hostStackOverflowLimit, hardOverflowLimit);
            } catch (Throwable t) {
                // Catching Throwable also sends errors back to the caller in encoded form.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void detachPolyglotThread(PolyglotHostServices receiver, long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit) {
            try {
                receiver.detachPolyglotThread(committedHostStackOverflowLimit, hostStackOverflowLimit, hardOverflowLimit);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isDefaultProcessHandler(PolyglotHostServices receiver, ProcessHandler handler) {
            try {
                return receiver.isDefaultProcessHandler(handler);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isInCurrentEngineHostCallback(PolyglotHostServices receiver, long isolateThread, long currentObject) {
            try {
                return receiver.isInCurrentEngineHostCallback(isolateThread, currentObject);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isInternalFileSystem(PolyglotHostServices receiver, FileSystem fileSystem) {
            try {
                return receiver.isInternalFileSystem(fileSystem);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long retrieveHostStackOverflowLimit(PolyglotHostServices receiver) {
            try {
                return receiver.retrieveHostStackOverflowLimit();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
