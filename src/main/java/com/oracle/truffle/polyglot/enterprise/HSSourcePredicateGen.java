/*
 * Presents a host Predicate over sources to the guest. The guest API Source crosses by value as
 * one byte array (language, name, path, URI, MIME type, internal and interactive flags, and its
 * characters or bytes); the host EndPoint builds an uncached host API Source from it, a file
 * source when the guest source has a path, and tests it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.File;
import java.net.URI;
import java.util.function.Predicate;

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
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.io.ByteSequence;

/**
 * Guest StartPoint encodes the Source and calls the static EndPoint.test through JNI; EndPoint
 * rebuilds a Source in the host and asks the host Predicate, wrapping any host Throwable in a
 * ForeignException that the guest rethrows.
 */
final class HSSourcePredicateGen {

    static Predicate<Object> createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    /**
     * Declared over Object, but test expects a Source: any other value fails the cast before a JNI
     * call is made.
     */
    private static final class StartPoint extends HSPolyglotObject implements Predicate<Object> {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Shared by all instances; the first constructor call fills it with the lookups for
             * EndPoint.test.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod testMethod;

            /**
             * The descriptor "(Ljava/util/function/Predicate;[B)Z" matches EndPoint.test: the host
             * predicate, the encoded source, and a boolean result.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                testMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "test", "(Ljava/util/function/Predicate;[B)Z");
            }
        }

        final JNIData jniMethods_;

        StartPoint(JNI.JNIEnv env, JNI.JObject handle) {
            super(env, handle);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        public boolean test(Object value) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                Source source = (Source) value;
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                out.writeUTF(source.getLanguage());
                out.writeUTF(source.getName());
                // Path and MIME type are typed values so that null crosses intact; the host picks
                // the builder by whether the path is null.
                out.writeTypedValue(source.getPath());
                out.writeUTF(source.getURI().toString());
                out.writeTypedValue(source.getMimeType());
                out.writeBoolean(source.isInternal());
                out.writeBoolean(source.isInteractive());
                // This flag tells the host which content follows: a length-prefixed copy of the
                // bytes, or one UTF string. A source with neither bytes nor characters is sent as
                // character content of an empty string.
                out.writeBoolean(source.hasBytes());
                if (source.hasBytes()) {
                    byte[] bytes = source.getBytes().toByteArray();
                    out.writeInt(bytes.length);
                    out.write(bytes, 0, bytes.length);
                } else {
                    out.writeUTF(source.hasCharacters() ? source.getCharacters().toString() : "");
                }
                // Two JNI arguments: this object's host predicate and the encoded source; the
                // array's local reference is deleted once the result is back.
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                JNI.JByteArray array = JNIUtil.createHSArray(env, out.getArray());
                jniArgs.addressOf(1).setJObject(array);
                boolean result = ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.testMethod, jniArgs);
                JNIUtil.DeleteLocalRef(env, array);
                return result;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Reads the fields in write order. With a path the builder starts from that file and takes
         * the guest name; without one it starts from empty text under that name, and in both cases
         * the content read below replaces the initial one. The URI is parsed again, and
         * cached(false) marks the rebuilt source as not cached.
         */
        @JNIEntryPoint
        static boolean test(Predicate<Object> receiver, byte[] data) {
            try {
                BinaryInput in = BinaryInput.create(data);
                String language = in.readUTF();
                String name = in.readUTF();
                String path = (String) in.readTypedValue();
                Source.Builder builder = path != null ? Source.newBuilder(language, new File(path)).name(name) : Source.newBuilder(language, "", name);
                builder.uri(URI.create(in.readUTF())).mimeType((String) in.readTypedValue()).internal(in.readBoolean()).interactive(in.readBoolean()).cached(false);
                if (in.readBoolean()) {
                    // Reads exactly the declared number of bytes.
                    byte[] bytes = new byte[in.readInt()];
                    in.read(bytes, 0, bytes.length);
                    builder.content(ByteSequence.create(bytes));
                } else {
                    builder.content(in.readUTF());
                }
                return receiver.test(builder.build());
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
