/*
 * Makes an Iterator<OptionDescriptor> callable across an isolate boundary. StartPoint implements
 * hasNext and next by calling native methods, and EndPoint supplies the C entry points bound to
 * them by JNI name. hasNext crosses as a plain boolean. next encodes the OptionDescriptor in the
 * receiving isolate into a byte array, which StartPoint decodes with the matching marshaller.
 * Iteration state belongs to the Iterator resolved from the handle in the receiving isolate, and
 * failures there return as ForeignException and are rethrown as the original exception.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.Iterator;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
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
import org.graalvm.options.OptionDescriptor;
import org.graalvm.word.WordFactory;

final class NativeOptionDescriptorIteratorGen {

    static NativeOptionDescriptorIterator createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativeOptionDescriptorIterator createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    /**
     * ImageInfo.inImageCode() picks the factory, and both produce a StartPoint.
     */
    static NativeOptionDescriptorIterator create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    private static final class StartPoint extends NativeOptionDescriptorIterator {

        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            // This must use the same key as the EndPoint lookup, or the bytes from next0 would not
            // decode.
            optionDescriptorMarshaller = config.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        StartPoint(NativeIsolate isolate, long handle) {
            super(isolate, handle);
        }

        @Override
        public boolean hasNext() {
            // Each call enters the isolate on its own, so hasNext and next need no shared entry
            // between them; leave() in finally always releases the thread.
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // The boolean crosses JNI directly and needs no marshaller.
                return hasNext0(isolateThread.getIsolateThreadId(), getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public OptionDescriptor next() {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                // next0 returns the descriptor serialized in the other isolate, and the marshaller
                // rebuilds it here.
                BinaryInput input = BinaryInput.create(next0(isolateThread.getIsolateThreadId(), getHandle()));
                return optionDescriptorMarshaller.read(input);
            } catch (ForeignException e) {
                // Rethrows whatever the remote iterator threw, decoded with throwableMarshaller.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Bound to EndPoint.hasNext through the JNI-mangled CEntryPoint name, where _00024 stands
         * for the $ in StartPoint's binary name.
         */
        private static native boolean hasNext0(long isolateThreadId, long objectHandle);

        private static native byte[] next0(long isolateThreadId, long objectHandle);
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<OptionDescriptor> optionDescriptorMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            optionDescriptorMarshaller = config.lookupMarshaller(OptionDescriptor.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionDescriptorIteratorGen_00024StartPoint_hasNext0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static boolean hasNext(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle) {
            try {
                try (JNIMethodScope __scope = new JNIMethodScope("NativeOptionDescriptorIteratorGen::hasNext", jniEnv)) {
                    // resolve maps the handle back to the Iterator registered in this isolate, so
                    // calls through the same handle advance the same iterator.
                    Iterator<OptionDescriptor> __actualReceiver = NativeObjectHandles.resolve(handle, Iterator.class);
                    boolean result = __actualReceiver.hasNext();
                    return result;
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // This line is reached only after throwUsingJNI has raised the exception through
                // JNI. The false exists because the signature needs a value; with a JNI exception
                // pending, the Java caller receives the exception instead.
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeOptionDescriptorIteratorGen_00024StartPoint_next0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JByteArray next(JNIEnv jniEnv, JClass jclass, @IsolateThreadContext long isolateId, long handle) {
            // The scope is declared outside the try-with-resources so the catch and the final
            // return can still use it once it is closed.
            JNIMethodScope __scope = new JNIMethodScope("NativeOptionDescriptorIteratorGen::next", jniEnv);
            try (__scope) {
                Iterator<OptionDescriptor> __actualReceiver = NativeObjectHandles.resolve(handle, Iterator.class);
                final int __buffer0Size = 256;
                CCharPointer __buffer0 = StackValue.get(__buffer0Size);
                // The descriptor is fetched before choosing a buffer because the output size comes
                // from inferSize of this value.
                OptionDescriptor __result = __actualReceiver.next();
                int __result0Size = optionDescriptorMarshaller.inferSize(__result);
                // An inferred size of 256 or less writes into the stack buffer; anything larger,
                // say 300 bytes, gets an output created with exactly that size.
                CCharPointerBinaryOutput __output1 = __result0Size > __buffer0Size ? CCharPointerBinaryOutput.create(__result0Size) : BinaryOutput.create(__buffer0, __buffer0Size, false);
                try {
                    optionDescriptorMarshaller.write(__output1, __result);
                    // The Java array is sized from the bytes actually written, which getPosition
                    // reports.
                    int __result0Length = __output1.getPosition();
                    JByteArray __result0 = JNIUtil.NewByteArray(jniEnv, __result0Length);
                    JNIUtil.SetByteArrayRegion(jniEnv, __result0, 0, __result0Length, __output1.getAddress());
                    __scope.setObjectResult(__result0);
                } finally {
                    // Closing in finally releases any separately created output, including when
                    // write throws.
                    __output1.close();
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // A null result is recorded on failure, so the return below hands back null
                // alongside the pending JNI exception.
                __scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) __scope.getObjectResult();
        }
    }
}
