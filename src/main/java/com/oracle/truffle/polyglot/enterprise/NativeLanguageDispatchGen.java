/*
 * Carries AbstractLanguageDispatch calls from the host to languages inside a polyglot isolate.
 * StartPoint, on the calling side, enters the receiver's isolate, passes the isolate thread id and
 * the receiver's handle to a static native method, and leaves again in a finally block. EndPoint
 * holds the matching C entry points, which resolve the handle to the guest language, call the
 * guest's own dispatch on its receiver and hand the result back: strings as JNI strings, options
 * as a new handle, the MIME type set as an encoded byte array. Guest exceptions cross as
 * ForeignException and are rebuilt on the host as the original throwable.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.LinkedHashSet;
import java.util.Set;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.word.WordFactory;

final class NativeLanguageDispatchGen {

    static NativeLanguageDispatch createHSToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    static NativeLanguageDispatch createNativeToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * Picks the factory by ImageInfo.inImageCode(): native-to-native when this code runs as a
     * native image, HotSpot-to-native otherwise. Both factories build the same StartPoint, so
     * either branch yields an identical proxy.
     */
    static NativeLanguageDispatch create(AbstractPolyglotImpl polyglotImpl) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(polyglotImpl);
        } else {
            return createHSToNative(polyglotImpl);
        }
    }

    /**
     * Calling-side dispatch. Every method casts the receiver to NativeObject, so a receiver of any
     * other type fails with ClassCastException before the isolate is entered.
     */
    private static final class StartPoint extends NativeLanguageDispatch {

        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            // Looked up once per class through PolyglotJNIConfig, as EndPoint does, so the String
            // and Throwable encodings written inside the isolate and decoded here come from the
            // same configuration.
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            stringMarshaller = cfg.lookupMarshaller(String.class);
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }

        StartPoint(AbstractPolyglotImpl polyglotImpl) {
            super(polyglotImpl);
        }

        /**
         * Shape shared by every method below: enter the receiver's isolate to obtain a thread,
         * call the native method with that thread's id and the receiver's handle, turn a
         * ForeignException back into the original throwable with throwableMarshaller, and leave
         * the isolate in finally so the thread is released whether the call returns or throws.
         */
        @Override
        public String getName(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getName0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getImplementationName(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getImplementationName0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        /**
         * The boolean comes back as a JNI primitive, so no marshalling is involved.
         */
        @Override
        public boolean isInteractive(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return isInteractive0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getVersion(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getVersion0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getId(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getId0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public OptionDescriptors getOptions(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // The guest answers with a handle rather than an object: 0 means the guest
                // returned null and maps to null here, any other value is wrapped in a
                // NativeOptionDescriptors proxy bound to the same isolate as the receiver.
                long handle = getOptions0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
                return handle != 0L ? NativeOptionDescriptorsGen.create(nativeObject.getIsolate(), handle) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public Set<String> getMimeTypes(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                // Decodes the layout EndPoint.getMimeTypes writes: an int count, then that many
                // marshalled strings. For example, a buffer holding count 2 followed by two
                // strings yields a two-element set in the order they were written.
                BinaryInput input = BinaryInput.create(getMimeTypes0(currentThread.getIsolateThreadId(), nativeObject.getHandle()));
                int length = input.readInt();
                // LinkedHashSet keeps the guest's iteration order; if the same string arrived
                // twice it would collapse into one entry, leaving the set smaller than the count.
                Set<String> res = new LinkedHashSet<>();
                for (int i = 0; i < length; i++) {
                    res.add(stringMarshaller.read(input));
                }
                return res;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getDefaultMimeType(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getDefaultMimeType0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        @Override
        public String getWebsite(Object receiver) {
            NativeObject nativeObject = (NativeObject) receiver;
            NativeIsolateThread currentThread = nativeObject.getIsolate().enter();
            try {
                return getWebsite0(currentThread.getIsolateThreadId(), nativeObject.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                currentThread.leave();
            }
        }

        /**
         * Each native method is linked by JNI name to the EndPoint entry point whose CEntryPoint
         * name spells Java_..._00024StartPoint_ plus the method name, where _00024 encodes the '$'
         * of the nested class name; renaming either side breaks the link.
         */
        private static native String getName0(long isolateThreadId, long handle);

        private static native String getImplementationName0(long isolateThreadId, long handle);

        private static native boolean isInteractive0(long isolateThreadId, long handle);

        private static native String getVersion0(long isolateThreadId, long handle);

        private static native String getId0(long isolateThreadId, long handle);

        /**
         * Returns a handle of the guest OptionDescriptors, not an object.
         */
        private static native long getOptions0(long isolateThreadId, long handle);

        /**
         * Returns the encoded MIME type set; getMimeTypes above shows the layout.
         */
        private static native byte[] getMimeTypes0(long isolateThreadId, long handle);

        private static native String getDefaultMimeType0(long isolateThreadId, long handle);

        private static native String getWebsite0(long isolateThreadId, long handle);
    }

    /**
     * Isolate-side half, compiled into the image only when PolyglotIsolateGuestFeatureEnabled
     * holds. Each entry point resolves the handle with NativeObjectHandles, asks
     * NativeLanguageDispatch for the guest's own dispatch and receiver, and calls the method of
     * the same name on them.
     */
    private static final class EndPoint {

        private static final BinaryMarshaller<String> stringMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;

        static {
            JNIConfig cfg = PolyglotJNIConfig.getInstance();
            stringMarshaller = cfg.lookupMarshaller(String.class);
            throwableMarshaller = cfg.lookupMarshaller(Throwable.class);
        }

        /**
         * The scope is declared before the try-with-resources so its object result can still be
         * read after the scope has closed; on success that result is a JNI string built by
         * createHSString from the guest's name.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getName0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getName(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getName", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getName(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                // Any throwable is marshalled and thrown through JNI, so when the native call
                // returns on the host it raises the ForeignException that StartPoint catches; the
                // object result is cleared to a null pointer.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        /**
         * Same pattern as getName, for the implementation name.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getImplementationName0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getImplementationName(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getImplementationName", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getImplementationName(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_isInteractive0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static boolean isInteractive(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            // A primitive result needs no object result slot, so the scope lives only inside the
            // try-with-resources and the value is returned directly.
            try (JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::isInteractive", jniEnv)) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                return NativeLanguageDispatch.resolveNativeDelegate(language).isInteractive(NativeLanguageDispatch.resolveReceiver(language));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // false only satisfies the return type; with the exception thrown through JNI the
                // host call fails and StartPoint rethrows the original exception instead of
                // reading this value.
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getVersion0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getVersion(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getVersion", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getVersion(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getId0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getId(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getId", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getId(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getOptions0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static long getOptions(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getOptions", jniEnv)) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                // Registers the guest options object under a new handle and returns it;
                // StartPoint.getOptions treats 0 as null.
                return NativeObjectHandles.create(NativeLanguageDispatch.resolveNativeDelegate(language).getOptions(NativeLanguageDispatch.resolveReceiver(language)));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                // With the exception thrown through JNI, the host raises it rather than mapping
                // this 0L to null.
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getMimeTypes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JByteArray getMimeTypes(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getMimeTypes", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                Set<String> res = NativeLanguageDispatch.resolveNativeDelegate(language).getMimeTypes(NativeLanguageDispatch.resolveReceiver(language));
                // A 256-byte stack buffer serves small sets without allocating.
                CCharPointer buffer = StackValue.get(256);
                // size starts at 4 for the int count and adds the inferred size of each string.
                // For example, three types inferred at 20 bytes each give 4 + 60 = 64, which fits
                // the stack buffer, while twenty such types give 404 and get a buffer created for
                // exactly 404 bytes.
                int size = 4;
                for (String s : res) {
                    size += stringMarshaller.inferSize(s);
                }
                // The try-with-resources closes the output once the bytes are copied, whichever
                // buffer was chosen.
                try (BinaryOutput.CCharPointerBinaryOutput output = size > 256 ? BinaryOutput.CCharPointerBinaryOutput.create(size) : BinaryOutput.create(buffer, 256, false)) {
                    // Count first, then the strings in iteration order: exactly the layout
                    // StartPoint.getMimeTypes reads back, so the two must change together.
                    output.writeInt(res.size());
                    for (String s : res) {
                        stringMarshaller.write(output, s);
                    }
                    // The position after writing, not the estimate, sets the array length, so the
                    // host array holds exactly the bytes written.
                    size = output.getPosition();
                    JByteArray byteArray = JNIUtil.NewByteArray(jniEnv, size);
                    // Copies from the output's address, which is either the stack buffer or the
                    // created one.
                    JNIUtil.SetByteArrayRegion(jniEnv, byteArray, 0, size, output.getAddress());
                    scope.setObjectResult(byteArray);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getDefaultMimeType0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getDefaultMimeType(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getDefaultMimeType", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getDefaultMimeType(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }

        /**
         * Same pattern as getName; like every String entry point here, a failure leaves the object
         * result as a null pointer.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeLanguageDispatchGen_00024StartPoint_getWebsite0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static JString getWebsite(JNIEnv jniEnv, JClass receiverClass, @IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeLanguageDispatchGen::getWebsite", jniEnv);
            try (JNIMethodScope sc = scope) {
                Object language = NativeObjectHandles.resolve(handle, Object.class);
                scope.setObjectResult(JNIUtil.createHSString(jniEnv, NativeLanguageDispatch.resolveNativeDelegate(language).getWebsite(NativeLanguageDispatch.resolveReceiver(language))));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(jniEnv);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JString) scope.getObjectResult();
        }
    }
}
