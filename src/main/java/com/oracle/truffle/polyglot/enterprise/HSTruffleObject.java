/*
 * Sends interop messages from the guest to a host object by reflection. The guest send encodes its
 * arguments into a byte array plus a list of host references, calls the static EndPoint.send
 * through JNI, and decodes the reply, an array holding the encoded bytes followed by host objects.
 * The same write and read methods run on both sides with the same tag bytes, so each side decodes
 * what the other encodes; an interop exception crosses as a fixed record of its kind and fields
 * and is rebuilt by kind.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.InvalidBufferOffsetException;
import com.oracle.truffle.api.interop.StopIterationException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnknownKeyException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.strings.TruffleString;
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
import org.graalvm.word.WordFactory;

/**
 * Guest proxy of a host interop object. Every message sent to it runs on the host object through
 * a JNI call. Primitives, strings and arrays of them cross by value, host objects as references;
 * an interop exception of the host comes back as one of the same kind, and a host exception as an
 * {@link HSTruffleException}.
 */
@ExportLibrary(ReflectionLibrary.class)
final class HSTruffleObject extends HSPolyglotObject implements TruffleObject {

    /**
     * Tag bytes that begin each encoded value or reply, shared by both sides. VALUE is one typed
     * value, ARRAY a length followed by tagged elements, REFERENCE an index into the host
     * reference array; the two exception tags appear only as the first byte of a reply.
     */
    private static final byte VALUE = 0;
    private static final byte ARRAY = 1;
    private static final byte REFERENCE = 2;
    private static final byte INTEROP_EXCEPTION = 3;
    private static final byte TRUFFLE_EXCEPTION = 4;

    private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

    HSTruffleObject(JNI.JNIEnv env, JNI.JObject handle) {
        super(env, handle);
    }

    /**
     * Encodes arguments, calls the host, then decodes the reply by its first byte. For example
     * arguments {42, hostObj} are written as ARRAY, length 2, VALUE 42, REFERENCE 0, and the host
     * reference array holds hostObj's handle at index 0. Local references created for the call are
     * deleted once it returns.
     */
    @ExportMessage
    @TruffleBoundary
    Object send(Message message, Object... arguments) throws Exception {
        JNI.JNIEnv env = JNIMethodScope.env();
        JNIData jni = JNIData.get(env);
        List<Object> references = new ArrayList<>();
        BinaryOutput.ByteArrayBinaryOutput data = BinaryOutput.create();
        write(data, references, arguments);
        // One slot per reference collected by write. Only an HSTruffleObject owns a host handle,
        // so any other value that is not a typed value, such as a guest object, raises
        // UnsupportedTypeException.
        JNI.JObjectArray hostReferences = JNIUtil.NewObjectArray(env, references.size(), jni.objectClass, WordFactory.nullPointer());
        for (int i = 0; i < references.size(); i++) {
            if (!(references.get(i) instanceof HSTruffleObject hostObject)) {
                throw UnsupportedTypeException.create(arguments, "Only host objects and primitive values can be passed to a host object.");
            }
            JNIUtil.SetObjectArrayElement(env, hostReferences, i, hostObject.getHandle());
        }
        // Five JNI arguments matching SEND_SIGNATURE: receiver, library class name, message simple
        // name, encoded arguments and host references; the host resolves the message from the two
        // names.
        JNI.JValue args = StackValue.get(5, JNI.JValue.class);
        args.addressOf(0).setJObject(getHandle());
        JNI.JString library = JNIUtil.createHSString(env, message.getLibraryClass().getName());
        JNI.JString name = JNIUtil.createHSString(env, message.getSimpleName());
        JNI.JByteArray array = JNIUtil.createHSArray(env, data.getArray());
        args.addressOf(1).setJObject(library);
        args.addressOf(2).setJObject(name);
        args.addressOf(3).setJObject(array);
        args.addressOf(4).setJObject(hostReferences);
        JNI.JObjectArray result;
        try {
            result = ForeignException.getJNICalls().callStaticJObject(env, jni.endPointClass, jni.sendMethod, args);
        } catch (ForeignException fe) {
            throw fe.throwOriginalException(throwableMarshaller);
        }
        // dropped so that guest code sending in a loop does not pile up local references
        JNIUtil.DeleteLocalRef(env, library);
        JNIUtil.DeleteLocalRef(env, name);
        JNIUtil.DeleteLocalRef(env, array);
        JNIUtil.DeleteLocalRef(env, hostReferences);
        // Slot 0 of the reply holds the encoded bytes and slots 1 and up hold host objects, so
        // reference index n is read from slot n + 1 and wrapped in a new HSTruffleObject only when
        // decoded.
        JNI.JByteArray resultData = (JNI.JByteArray) JNIUtil.GetObjectArrayElement(env, result, 0);
        BinaryInput input = BinaryInput.create(JNIUtil.createArray(env, resultData));
        JNIUtil.DeleteLocalRef(env, resultData);
        IntFunction<Object> hostObjects = (index) -> new HSTruffleObject(env, JNIUtil.GetObjectArrayElement(env, result, index + 1));
        // The first byte separates a normal result from the two exception records; a normal result
        // is decoded by read using this same tag.
        byte tag = input.readByte();
        switch (tag) {
            case INTEROP_EXCEPTION:
                throw readInteropException(input, hostObjects, arguments);
            case TRUFFLE_EXCEPTION:
                throw new HSTruffleException((HSTruffleObject) hostObjects.apply(input.readInt()));
            default:
                return read(tag, input, hostObjects);
        }
    }

    /**
     * A TruffleString becomes a Java string first so it can be written as a typed value. Object
     * arrays are written recursively, typed values inline, and anything else is appended to
     * references and written as its index; for example a third such object is written as REFERENCE
     * then 2.
     */
    private static void write(BinaryOutput out, List<Object> references, Object value) {
        Object v = value instanceof TruffleString string ? string.toJavaStringUncached() : value;
        if (v instanceof Object[] array) {
            out.writeByte(ARRAY);
            out.writeInt(array.length);
            for (Object element : array) {
                write(out, references, element);
            }
        } else if (BinaryOutput.isTypedValue(v)) {
            out.writeByte(VALUE);
            out.writeTypedValue(v);
        } else {
            out.writeByte(REFERENCE);
            out.writeInt(references.size());
            references.add(v);
        }
    }

    /**
     * Inverse of write: references are resolved through the given function, which maps to guest
     * wrappers on one side and to hostReferences entries on the other; an unknown tag throws
     * IllegalArgumentException.
     */
    private static Object read(byte tag, BinaryInput in, IntFunction<Object> references) {
        switch (tag) {
            case VALUE:
                return in.readTypedValue();
            case ARRAY:
                Object[] array = new Object[in.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = read(in.readByte(), in, references);
                }
                return array;
            case REFERENCE:
                return references.apply(in.readInt());
            default:
                throw new IllegalArgumentException("Unknown value tag " + tag);
        }
    }

    /**
     * Writes the same layout for every kind: simple class name, message, key, index or offset,
     * length, and three arity ints, using null or zero where a field does not apply. For example
     * InvalidBufferOffsetException with offset 8 and length 4 writes 8 and 4, then three zeros.
     */
    private static void writeInteropException(BinaryOutput out, List<Object> references, InteropException e) {
        out.writeByte(INTEROP_EXCEPTION);
        out.writeUTF(e.getClass().getSimpleName());
        out.writeUTF(String.valueOf(e.getMessage()));
        write(out, references, e instanceof UnknownIdentifierException u ? u.getUnknownIdentifier() : e instanceof UnknownKeyException k ? k.getUnknownKey() : null);
        out.writeLong(e instanceof InvalidArrayIndexException i ? i.getInvalidIndex() : e instanceof InvalidBufferOffsetException b ? b.getByteOffset() : 0L);
        out.writeLong(e instanceof InvalidBufferOffsetException b ? b.getLength() : 0L);
        ArityException arity = e instanceof ArityException a ? a : null;
        out.writeInt(arity != null ? arity.getExpectedMinArity() : 0);
        out.writeInt(arity != null ? arity.getExpectedMaxArity() : 0);
        out.writeInt(arity != null ? arity.getActualArity() : 0);
    }

    /**
     * All eight fields are read before the switch, whatever the kind, because
     * writeInteropException always writes all of them. UnsupportedTypeException is rebuilt with
     * the guest's own arguments and the host message; any kind not listed becomes
     * UnsupportedMessageException.
     */
    private static InteropException readInteropException(BinaryInput in, IntFunction<Object> references, Object[] arguments) {
        String kind = in.readUTF();
        String message = in.readUTF();
        Object key = read(in.readByte(), in, references);
        long index = in.readLong();
        long length = in.readLong();
        int minArity = in.readInt();
        int maxArity = in.readInt();
        int actualArity = in.readInt();
        switch (kind) {
            case "UnknownIdentifierException":
                return UnknownIdentifierException.create((String) key);
            case "UnknownKeyException":
                return UnknownKeyException.create(key);
            case "InvalidArrayIndexException":
                return InvalidArrayIndexException.create(index);
            case "InvalidBufferOffsetException":
                return InvalidBufferOffsetException.create(index, length);
            case "ArityException":
                return ArityException.create(minArity, maxArity, actualArity);
            case "UnsupportedTypeException":
                return UnsupportedTypeException.create(arguments, message);
            case "StopIterationException":
                return StopIterationException.create();
            default:
                return UnsupportedMessageException.create();
        }
    }

    /**
     * Class and method handles for EndPoint.send, plus java.lang.Object for creating the host
     * reference array; get builds them on first use and reuses them for every later send.
     */
    private static final class JNIData {

        private static final String SEND_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[B[Ljava/lang/Object;)[Ljava/lang/Object;";

        private static JNIData cache;

        final JNI.JClass endPointClass;
        final JNI.JClass objectClass;
        final JNICalls.JNIMethod sendMethod;

        private JNIData(JNI.JNIEnv env) {
            endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
            objectClass = JNIClassCache.lookupClass(env, Object.class);
            sendMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "send", SEND_SIGNATURE);
        }

        static JNIData get(JNI.JNIEnv env) {
            JNIData data = cache;
            if (data == null) {
                data = new JNIData(env);
                cache = data;
            }
            return data;
        }
    }

    /**
     * Host side: sends the message to the host object.
     */
    private static final class EndPoint {

        /**
         * Resolves the message from the library class name and simple name, decodes the arguments
         * with references indexed into hostReferences, and sends the message to the receiver
         * through the uncached reflection library. The reply holds a result, an interop exception
         * record, or an AbstractTruffleException stored as a reference, which the guest wraps as
         * HSTruffleException; any other failure, such as an unknown library name, becomes a
         * ForeignException.
         */
        @JNIEntryPoint
        static Object[] send(Object receiver, String libraryName, String messageName, byte[] data, Object[] hostReferences) {
            try {
                Message message = Message.resolve(Class.forName(libraryName).asSubclass(Library.class), messageName);
                BinaryInput input = BinaryInput.create(data);
                Object[] arguments = (Object[]) read(input.readByte(), input, (index) -> hostReferences[index]);
                List<Object> references = new ArrayList<>();
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                try {
                    write(out, references, ReflectionLibrary.getFactory().getUncached().send(receiver, message, arguments));
                } catch (InteropException e) {
                    writeInteropException(out, references, e);
                } catch (AbstractTruffleException e) {
                    out.writeByte(TRUFFLE_EXCEPTION);
                    out.writeInt(references.size());
                    references.add(e);
                }
                // The layout the guest expects: encoded bytes at 0, then each collected reference
                // at its index plus one.
                Object[] result = new Object[references.size() + 1];
                result[0] = out.getArray();
                for (int i = 0; i < references.size(); i++) {
                    result[i + 1] = references.get(i);
                }
                return result;
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
