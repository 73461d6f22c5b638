/*
 * Makes a Function<String, Object> option converter callable across an isolate boundary.
 * StartPoint.apply enters the isolate and calls the native apply0 with the thread id, receiver
 * handle and input string. It then decodes the returned byte array with a marshaller chosen for
 * Object qualified by OptionValue. EndPoint.apply is bound to apply0 by its JNI name: it resolves
 * the handle, runs the real converter, encodes the result and returns it as a new Java byte array.
 * Any throwable crosses back as a ForeignException and is rethrown as the original.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.Function;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.CCharPointerBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

final class NativeOptionConverterGen {

    static NativeOptionConverter createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativeOptionConverter createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    /**
     * ImageInfo.inImageCode() selects the factory, and both factories return a StartPoint.
     */
    static NativeOptionConverter create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    private static final class StartPoint extends NativeOptionConverter {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            // Both sides look up this marshaller with the same pair of keys, Object plus
            // OptionValue, so the result bytes EndPoint writes decode here.
            objectWithOptionValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.OptionValue.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(NativeIsolate isolate, long handle) {
            super(isolate, handle);
        }

        @Override
        public Object apply(String value) {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // apply0 returns the serialized result, and the BinaryInput lets the marshaller
                // rebuild the Object in this isolate.
                BinaryInput input = BinaryInput.create(apply0(isolateThread.getIsolateThreadId(), getHandle(), value));
                return objectWithOptionValueMarshaller.read(input);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        private static native byte[] apply0(long isolateThreadId, long objectHandle, String value);
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<Object> objectWithOptionValueMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            objectWithOptionValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.OptionValue.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionConverterGen_00024StartPoint_apply0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JByteArray apply(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle, JString value) {
            // The scope is declared before the try-with-resources so the catch block and the final
            // return can still set and read its result after it has been closed.
            JNIMethodScope __scope = new JNIMethodScope("NativeOptionConverterGen::apply", jniEnv);
            try (__scope) {
                Function<String, Object> __actualReceiver = NativeObjectHandles.resolve(handle, Function.class);
                final int __buffer0Size = 256;
                // The encoded result is written into this 256-byte stack buffer when it fits.
                CCharPointer __buffer0 = StackValue.get(__buffer0Size);
                final String __converted_arg0 = JNIUtil.createString(jniEnv, value);
                Object __result;
                __result = __actualReceiver.apply(__converted_arg0);
                int __result0Size = objectWithOptionValueMarshaller.inferSize(__result);
                // When inferSize exceeds 256, a separately created output of that size is used;
                // otherwise output goes to the stack buffer. For example, an inferred 40 bytes
                // uses the stack, while 600 bytes gets its own output.
                CCharPointerBinaryOutput __output1 = __result0Size > __buffer0Size ? CCharPointerBinaryOutput.create(__result0Size) : BinaryOutput.create(__buffer0, __buffer0Size, false);
                try {
                    objectWithOptionValueMarshaller.write(__output1, __result);
                    // getPosition gives the number of bytes actually written, and that count, not
                    // the inferred size, sets the Java array length.
                    int __result0Length = __output1.getPosition();
                    JByteArray __result0 = JNIUtil.NewByteArray(jniEnv, __result0Length);
                    JNIUtil.SetByteArrayRegion(jniEnv, __result0, 0, __result0Length, __output1.getAddress());
                    // The new array is kept in the scope and read back by the return below.
                    __scope.setObjectResult(__result0);
                } finally {
                    // Closing in finally releases a separately created output, even when write
                    // fails.
                    __output1.close();
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // After the exception has been raised through JNI, a null result is recorded, so
                // the return below yields null on failure.
                __scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) __scope.getObjectResult();
        }
    }
}
