/*
 * Lets code in one isolate call an OptionDescriptors object that lives in another isolate, over
 * JNI. StartPoint is the calling side: each method enters the isolate thread, calls a native stub
 * with the thread id and the object's handle, and leaves the thread in a finally block. EndPoint
 * holds the C entry points whose names bind them, by JNI naming, to StartPoint.get0 and
 * StartPoint.iterator0. Each entry point resolves the handle to the real OptionDescriptors, runs
 * the call, and returns either marshalled bytes or a new handle. A throwable on the far side is
 * turned into a pending JNI exception, which StartPoint catches as ForeignException and rethrows
 * as the original throwable.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.Iterator;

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
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.word.WordFactory;

final class NativeOptionDescriptorsGen {

    /**
     * Both factories build the same StartPoint, so which one create picks changes nothing about
     * the result.
     */
    static NativeOptionDescriptors createHSToNative(NativeIsolate isolate, long peer) {
        return new StartPoint(isolate, peer);
    }

    static NativeOptionDescriptors createNativeToNative(NativeIsolate isolate, long peer) {
        return new StartPoint(isolate, peer);
    }

    static NativeOptionDescriptors create(NativeIsolate isolate, long handle) {
        // True when running as compiled native image code and false on HotSpot.
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    private static final class StartPoint extends NativeOptionDescriptors {

        /**
         * StartPoint and EndPoint look up the same types from the same config, so the bytes
         * EndPoint writes are the bytes StartPoint can read.
         */
        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            optionDescriptorMarshaller = config.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(NativeIsolate isolate, long nativeHandle) {
            super(isolate, nativeHandle);
        }

        @Override
        public OptionDescriptor get(java.lang.String optionName) {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // get0 returns the descriptor already marshalled into a byte array, which is
                // decoded here in the calling isolate.
                BinaryInput inBinary = BinaryInput.create(get0(isolateThread.getIsolateThreadId(), getHandle(), optionName));
                return optionDescriptorMarshaller.read(inBinary);
            } catch (ForeignException foreignExc) {
                // Rebuilds the throwable that EndPoint marshalled and rethrows it, so callers see
                // the original exception type rather than ForeignException.
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                // Runs on success and on failure, so the isolate thread entered above is always
                // left.
                isolateThread.leave();
            }
        }

        @Override
        public Iterator<OptionDescriptor> iterator() {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                long peer = iterator0(isolateThread.getIsolateThreadId(), getHandle());
                // A zero peer means no iterator handle came back and null is returned; any other
                // value is wrapped as a proxy iterator in the same isolate.
                return peer == 0L ? null : NativeOptionDescriptorIteratorGen.create(getIsolate(), peer);
            } catch (ForeignException foreignExc) {
                throw foreignExc.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        private static native byte[] get0(long isolateThreadId, long nativeHandle, java.lang.String optionName);

        private static native long iterator0(long isolateThreadId, long nativeHandle);
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            optionDescriptorMarshaller = config.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionDescriptorsGen_00024StartPoint_get0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray get(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle, JNI.JString optionName) {
            // The scope is declared outside the try so the catch block and the final return can
            // still set and read its result after try-with-resources has closed it.
            JNIMethodScope scope = new JNIMethodScope("NativeOptionDescriptorsGen::get", env);
            try (JNIMethodScope s = scope) {
                OptionDescriptors impl = NativeObjectHandles.resolve(nativeHandle, OptionDescriptors.class);
                // A 256-byte stack buffer covers small results; if inferSize reports 300, a
                // 300-byte heap output is created instead and released when the try block closes
                // it.
                CCharPointer buffer = StackValue.get(256);
                java.lang.String optionName0 = JNIUtil.createString(env, optionName);
                OptionDescriptor result = impl.get(optionName0);
                int bufferSize = optionDescriptorMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput out = bufferSize > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(buffer, 256, false)) {
                    optionDescriptorMarshaller.write(out, result);
                    // The position is the number of bytes actually written, and only that many are
                    // copied into the new Java byte array.
                    int marshalledSize = out.getPosition();
                    JNI.JByteArray marshalledResult = JNIUtil.NewByteArray(env, marshalledSize);
                    JNIUtil.SetByteArrayRegion(env, marshalledResult, 0, marshalledSize, out.getAddress());
                    scope.setObjectResult(marshalledResult);
                }
            } catch (Throwable throwable) {
                ForeignException.forThrowable(throwable, throwableMarshaller).throwUsingJNI(env);
                // After the exception is raised through JNI, the result is set to null so the
                // caller receives no array.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionDescriptorsGen_00024StartPoint_iterator0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long iterator(JNI.JNIEnv env, JNI.JClass receiverClass, @CEntryPoint.IsolateThreadContext long isolateId, long nativeHandle) {
            try (JNIMethodScope s = new JNIMethodScope("NativeOptionDescriptorsGen::iterator", env)) {
                OptionDescriptors impl = NativeObjectHandles.resolve(nativeHandle, OptionDescriptors.class);
                // The iterator is registered as a new handle so that StartPoint can reach it from
                // the other isolate.
                return NativeObjectHandles.create(impl.iterator());
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // The value is ignored: the pending exception reaches StartPoint.iterator as a
                // ForeignException.
                return 0L;
            }
        }
    }
}
