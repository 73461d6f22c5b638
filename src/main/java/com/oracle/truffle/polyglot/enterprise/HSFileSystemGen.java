/*
 * Presents a FileSystem of the host to the guest. Paths cross as strings: the host parses them
 * with its own parsePath and gives back toString(), the guest holds them as paths of its default
 * file system. Options cross as bit sets (access modes and open options by ordinal, NOFOLLOW_LINKS
 * as a flag); file attributes, attribute maps and directory listings cross as byte arrays. A byte
 * channel stays on the host and the guest gets an HSByteChannel forwarding to it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.jniutils.HSObject;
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
import org.graalvm.polyglot.io.FileSystem;

/**
 * The static helpers here encode values in both directions, so StartPoint on the guest side and
 * EndPoint on the host side share one wire format.
 */
final class HSFileSystemGen {

    /**
     * This is the sign bit of the open-option bit set. StandardOpenOption has ten constants with
     * ordinals 0 to 9, so their bits never reach it. For example, READ, WRITE and NOFOLLOW_LINKS
     * give 1 | 2 | 1 << 31.
     */
    private static final int NOFOLLOW_LINKS = 1 << 31;

    static FileSystem createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    /**
     * Writes an attribute value: file times, POSIX permission sets and principals by a tag of
     * their own, strings and boxed primitives as typed values, anything else as its string form.
     */
    @SuppressWarnings("unchecked")
    private static void writeValue(BinaryOutput out, Object value) {
        // Tag 1 writes the seconds and nanoseconds of the instant. For example, a time 1.5 s after
        // the epoch is written as 1 and 500000000.
        if (value instanceof FileTime) {
            out.writeByte(1);
            Instant instant = ((FileTime) value).toInstant();
            out.writeLong(instant.getEpochSecond());
            out.writeInt(instant.getNano());
        } else if (value instanceof Set) {
            out.writeByte(2);
            out.writeUTF(PosixFilePermissions.toString((Set<PosixFilePermission>) value));
        } else if (value instanceof UserPrincipal) {
            // GroupPrincipal extends UserPrincipal, so the group test picks the tag: 4 for groups
            // and 3 for other principals. Only the name crosses.
            out.writeByte(value instanceof GroupPrincipal ? 4 : 3);
            out.writeUTF(((UserPrincipal) value).getName());
        } else {
            out.writeByte(0);
            // Object arrays are written in their string form, not as a typed value.
            out.writeTypedValue(BinaryOutput.isTypedValue(value) && !(value instanceof Object[]) ? value : String.valueOf(value));
        }
    }

    private static Object readValue(BinaryInput in) {
        // These tags must agree with writeValue. Tag 0, and any tag not listed, reads a typed
        // value.
        switch (in.readByte()) {
            case 1:
                return FileTime.from(Instant.ofEpochSecond(in.readLong(), in.readInt()));
            case 2:
                return PosixFilePermissions.fromString(in.readUTF());
            case 3:
                String user = in.readUTF();
                // The principal rebuilt on this side is a lambda whose getName returns the name
                // read. It carries nothing else from the original.
                return (UserPrincipal) () -> user;
            case 4:
                String group = in.readUTF();
                return (GroupPrincipal) () -> group;
            default:
                return in.readTypedValue();
        }
    }

    /**
     * Layout: a count, then for each attribute its name and its tagged value. An empty array
     * writes only the count 0.
     */
    private static byte[] writeFileAttributes(FileAttribute<?>[] attrs) {
        BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
        out.writeInt(attrs.length);
        for (FileAttribute<?> attr : attrs) {
            out.writeUTF(attr.name());
            writeValue(out, attr.value());
        }
        return out.getArray();
    }

    private static FileAttribute<?>[] readFileAttributes(byte[] data) {
        BinaryInput in = BinaryInput.create(data);
        // The count read first sizes the array, so both sides end up with the same number of
        // attributes.
        FileAttribute<?>[] attrs = new FileAttribute<?>[in.readInt()];
        for (int i = 0; i < attrs.length; i++) {
            String name = in.readUTF();
            Object value = readValue(in);
            // Each attribute is rebuilt as an anonymous FileAttribute that holds the captured name
            // and value.
            attrs[i] = new FileAttribute<>() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public Object value() {
                    return value;
                }
            };
        }
        return attrs;
    }

    /**
     * Returns true if any option is NOFOLLOW_LINKS. An empty array gives false.
     */
    private static boolean noFollow(LinkOption... linkOptions) {
        for (LinkOption option : linkOptions) {
            if (option == LinkOption.NOFOLLOW_LINKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The inverse of noFollow, used on the host side: true gives a one-element array, false an
     * empty one.
     */
    private static LinkOption[] linkOptions(boolean noFollow) {
        return noFollow ? new LinkOption[]{LinkOption.NOFOLLOW_LINKS} : new LinkOption[0];
    }

    /**
     * The guest-side FileSystem. Each call turns its arguments into JNI values and calls the
     * matching static EndPoint method on the host.
     */
    private static final class StartPoint extends HSPolyglotObject implements FileSystem {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Shared by all instances and filled by the first constructor call.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod parsePathMethod;
            final JNICalls.JNIMethod checkAccessMethod;
            final JNICalls.JNIMethod createDirectoryMethod;
            final JNICalls.JNIMethod deleteMethod;
            final JNICalls.JNIMethod newByteChannelMethod;
            final JNICalls.JNIMethod newDirectoryStreamMethod;
            final JNICalls.JNIMethod toAbsolutePathMethod;
            final JNICalls.JNIMethod toRealPathMethod;
            final JNICalls.JNIMethod readAttributesMethod;
            final JNICalls.JNIMethod setAttributeMethod;
            final JNICalls.JNIMethod createLinkMethod;
            final JNICalls.JNIMethod createSymbolicLinkMethod;
            final JNICalls.JNIMethod readSymbolicLinkMethod;
            final JNICalls.JNIMethod setCurrentWorkingDirectoryMethod;
            final JNICalls.JNIMethod getTempDirectoryMethod;
            final JNICalls.JNIMethod readMethod;
            final JNICalls.JNIMethod writeMethod;
            final JNICalls.JNIMethod positionMethod;
            final JNICalls.JNIMethod setPositionMethod;
            final JNICalls.JNIMethod sizeMethod;
            final JNICalls.JNIMethod truncateMethod;
            final JNICalls.JNIMethod isOpenMethod;
            final JNICalls.JNIMethod closeMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // These are descriptor prefixes. Each EndPoint method takes the host FileSystem or
                // channel first, followed by the arguments written after the prefix.
                String fs = "(Lorg/graalvm/polyglot/io/FileSystem;";
                String channel = "(Ljava/nio/channels/SeekableByteChannel;";
                parsePathMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "parsePath", fs + "Ljava/lang/String;Z)Ljava/lang/String;");
                checkAccessMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "checkAccess", fs + "Ljava/lang/String;IZ)V");
                createDirectoryMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "createDirectory", fs + "Ljava/lang/String;[B)V");
                deleteMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "delete", fs + "Ljava/lang/String;)V");
                newByteChannelMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "newByteChannel", fs + "Ljava/lang/String;I[B)Ljava/nio/channels/SeekableByteChannel;");
                newDirectoryStreamMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "newDirectoryStream", fs + "Ljava/lang/String;)[B");
                toAbsolutePathMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "toAbsolutePath", fs + "Ljava/lang/String;)Ljava/lang/String;");
                toRealPathMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "toRealPath", fs + "Ljava/lang/String;Z)Ljava/lang/String;");
                readAttributesMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "readAttributes", fs + "Ljava/lang/String;Ljava/lang/String;Z)[B");
                setAttributeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "setAttribute", fs + "Ljava/lang/String;Ljava/lang/String;[BZ)V");
                createLinkMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "createLink", fs + "Ljava/lang/String;Ljava/lang/String;)V");
                createSymbolicLinkMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "createSymbolicLink", fs + "Ljava/lang/String;Ljava/lang/String;[B)V");
                readSymbolicLinkMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "readSymbolicLink", fs + "Ljava/lang/String;)Ljava/lang/String;");
                setCurrentWorkingDirectoryMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "setCurrentWorkingDirectory", fs + "Ljava/lang/String;)V");
                getTempDirectoryMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "getTempDirectory", fs + ")Ljava/lang/String;");
                readMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "read", channel + "[B)I");
                writeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "write", channel + "[B)I");
                positionMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "position", channel + ")J");
                // Both position lookups use the name position and differ only in their
                // descriptors. That difference is how JNI tells the two overloads apart.
                setPositionMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "position", channel + "J)V");
                sizeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "size", channel + ")J");
                truncateMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "truncate", channel + "J)V");
                isOpenMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "isOpen", channel + ")Z");
                closeMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "close", channel + ")V");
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

        /**
         * Fills the JNI arguments: the host receiver, then each value (strings and byte arrays as
         * new host objects, booleans, ints and longs as they are).
         */
        private static JNI.JValue fill(JNI.JNIEnv env, JNI.JValue jniArgs, HSObject receiver, Object[] values) {
            // Slot 0 always holds the receiver, so jniArgs needs values.length + 1 slots. Each
            // caller sizes its StackValue this way; checkAccess, for example, uses 4 for receiver,
            // path, mode bits and flag.
            jniArgs.addressOf(0).setJObject(receiver.getHandle());
            for (int i = 0; i < values.length; i++) {
                JNI.JValue arg = jniArgs.addressOf(i + 1);
                Object value = values[i];
                if (value instanceof String) {
                    arg.setJObject(JNIUtil.createHSString(env, (String) value));
                } else if (value instanceof byte[]) {
                    arg.setJObject(JNIUtil.createHSArray(env, (byte[]) value));
                } else if (value instanceof Boolean) {
                    arg.setBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    arg.setInt((Integer) value);
                } else {
                    // Any value that is not a String, byte array, Boolean or Integer is cast to
                    // Long.
                    arg.setLong((Long) value);
                }
            }
            return jniArgs;
        }

        /**
         * Deletes the local references of the strings and byte arrays that fill created, so that
         * guest code calling in a loop does not pile them up.
         */
        private static void deleteLocalRefs(JNI.JNIEnv env, JNI.JValue jniArgs, Object[] values) {
            for (int i = 0; i < values.length; i++) {
                // Only the slots that fill filled with new host objects are deleted. Primitive
                // slots hold no reference.
                if (values[i] instanceof String || values[i] instanceof byte[]) {
                    JNIUtil.DeleteLocalRef(env, jniArgs.addressOf(i + 1).getJObject());
                }
            }
        }

        /**
         * The receiver is a parameter so that HSByteChannel can pass itself instead of the file
         * system.
         */
        private void callVoid(HSObject receiver, JNICalls.JNIMethod method, JNI.JValue jniArgs, Object... values) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, method, fill(env, jniArgs, receiver, values));
                deleteLocalRefs(env, jniArgs, values);
            } catch (ForeignException fe) {
                // The host side wraps any Throwable in a ForeignException. Here it is rethrown as
                // the original exception that the marshaller rebuilds.
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        private long callLong(HSObject receiver, JNICalls.JNIMethod method, JNI.JValue jniArgs, Object... values) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                long result = ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, method, fill(env, jniArgs, receiver, values));
                deleteLocalRefs(env, jniArgs, values);
                return result;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Always uses the file system as receiver. The result is a local reference that the caller
         * must convert and then delete.
         */
        private <R extends JNI.JObject> R callObject(JNICalls.JNIMethod method, JNI.JValue jniArgs, Object... values) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                R result = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, method, fill(env, jniArgs, this, values));
                deleteLocalRefs(env, jniArgs, values);
                return result;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        private Path callPath(JNICalls.JNIMethod method, JNI.JValue jniArgs, Object... values) {
            // The host string is copied into a guest string and its local reference is deleted.
            // The text is then parsed by Path.of on this side.
            JNI.JString result = callObject(method, jniArgs, values);
            JNI.JNIEnv env = JNIMethodScope.env();
            Path path = Path.of(JNIUtil.createString(env, result));
            JNIUtil.DeleteLocalRef(env, result);
            return path;
        }

        private BinaryInput callBytes(JNICalls.JNIMethod method, JNI.JValue jniArgs, Object... values) {
            JNI.JByteArray result = callObject(method, jniArgs, values);
            JNI.JNIEnv env = JNIMethodScope.env();
            // The whole host byte array is copied before its reference is deleted, so the returned
            // BinaryInput reads guest memory only.
            BinaryInput in = BinaryInput.create(JNIUtil.createArray(env, result));
            JNIUtil.DeleteLocalRef(env, result);
            return in;
        }

        @Override
        public Path parsePath(URI uri) {
            JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
            // The flag true tells EndPoint.parsePath to parse the text as a URI.
            return callPath(jniMethods_.parsePathMethod, jniArgs, uri.toString(), true);
        }

        @Override
        public Path parsePath(String path) {
            JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
            return callPath(jniMethods_.parsePathMethod, jniArgs, path, false);
        }

        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            // Sets one bit per access mode, by ordinal. READ, WRITE and EXECUTE are 0, 1 and 2, so
            // {READ, EXECUTE} gives 1 | 4 = 5, and an empty set gives 0.
            int modeBits = 0;
            for (AccessMode mode : modes) {
                modeBits |= 1 << mode.ordinal();
            }
            JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
            callVoid(this, jniMethods_.checkAccessMethod, jniArgs, path.toString(), modeBits, noFollow(linkOptions));
        }

        @Override
        public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
            JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
            callVoid(this, jniMethods_.createDirectoryMethod, jniArgs, dir.toString(), writeFileAttributes(attrs));
        }

        @Override
        public void delete(Path path) throws IOException {
            JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
            callVoid(this, jniMethods_.deleteMethod, jniArgs, path.toString());
        }

        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
            // Standard options map to their ordinal bit, and NOFOLLOW_LINKS maps to the sign bit.
            // For example, CREATE (ordinal 4) and WRITE (ordinal 1) give 16 | 2 = 18.
            int optionBits = 0;
            for (OpenOption option : options) {
                if (option instanceof StandardOpenOption) {
                    optionBits |= 1 << ((StandardOpenOption) option).ordinal();
                } else if (option == LinkOption.NOFOLLOW_LINKS) {
                    optionBits |= NOFOLLOW_LINKS;
                } else {
                    // Only StandardOpenOption values and NOFOLLOW_LINKS have a bit, so any other
                    // option is refused before the host is called.
                    throw new UnsupportedOperationException("Unsupported open option " + option);
                }
            }
            JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
            JNI.JObject channel = callObject(jniMethods_.newByteChannelMethod, jniArgs, path.toString(), optionBits, writeFileAttributes(attrs));
            JNI.JNIEnv env = JNIMethodScope.env();
            // The wrapper is built while the local reference is still valid, and that reference is
            // deleted right after.
            HSByteChannel byteChannel = new HSByteChannel(env, channel);
            JNIUtil.DeleteLocalRef(env, channel);
            return byteChannel;
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
            JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
            // The host reads the whole listing with an accept-all filter. The guest filter runs
            // here, on each entry after it is parsed as a guest path.
            BinaryInput in = callBytes(jniMethods_.newDirectoryStreamMethod, jniArgs, dir.toString());
            List<Path> entries = new ArrayList<>();
            // The first int is the entry count, and each entry follows as a UTF string. An empty
            // directory sends just 0.
            for (int i = in.readInt(); i > 0; i--) {
                Path entry = Path.of(in.readUTF());
                if (filter.accept(entry)) {
                    entries.add(entry);
                }
            }
            // All entries are already in memory, so close has nothing to release and iterating
            // never calls the host again.
            return new DirectoryStream<>() {
                @Override
                public Iterator<Path> iterator() {
                    return entries.iterator();
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public Path toAbsolutePath(Path path) {
            JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
            return callPath(jniMethods_.toAbsolutePathMethod, jniArgs, path.toString());
        }

        @Override
        public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
            JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
            return callPath(jniMethods_.toRealPathMethod, jniArgs, path.toString(), noFollow(linkOptions));
        }

        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
            JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
            BinaryInput in = callBytes(jniMethods_.readAttributesMethod, jniArgs, path.toString(), attributes, noFollow(options));
            Map<String, Object> map = new HashMap<>();
            // The count is followed by pairs of name and tagged value, as written by
            // EndPoint.readAttributes.
            for (int i = in.readInt(); i > 0; i--) {
                map.put(in.readUTF(), readValue(in));
            }
            return map;
        }

        @Override
        public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
            BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
            // The value is encoded with the same tags as file attributes and sent as a byte array,
            // which the host decodes with readValue.
            writeValue(out, value);
            JNI.JValue jniArgs = StackValue.get(5, JNI.JValue.class);
            callVoid(this, jniMethods_.setAttributeMethod, jniArgs, path.toString(), attribute, out.getArray(), noFollow(options));
        }

        @Override
        public void createLink(Path link, Path existing) throws IOException {
            JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
            callVoid(this, jniMethods_.createLinkMethod, jniArgs, link.toString(), existing.toString());
        }

        @Override
        public void createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException {
            JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
            callVoid(this, jniMethods_.createSymbolicLinkMethod, jniArgs, link.toString(), target.toString(), writeFileAttributes(attrs));
        }

        @Override
        public Path readSymbolicLink(Path link) throws IOException {
            JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
            return callPath(jniMethods_.readSymbolicLinkMethod, jniArgs, link.toString());
        }

        @Override
        public void setCurrentWorkingDirectory(Path currentWorkingDirectory) {
            JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
            callVoid(this, jniMethods_.setCurrentWorkingDirectoryMethod, jniArgs, currentWorkingDirectory.toString());
        }

        @Override
        public Path getTempDirectory() {
            JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
            // Only the receiver is passed, so one slot is enough.
            return callPath(jniMethods_.getTempDirectoryMethod, jniArgs);
        }

        /**
         * An inner class, so it shares the JNI data and the marshaller of the file system that
         * opened it.
         */
        private final class HSByteChannel extends HSPolyglotObject implements SeekableByteChannel {

            HSByteChannel(JNI.JNIEnv env, JNI.JObject handle) {
                super(env, handle);
            }

            @Override
            public int read(ByteBuffer dst) throws IOException {
                try {
                    JNI.JNIEnv env = JNIMethodScope.env();
                    // A host array the size of the buffer's remaining space is passed for the host
                    // channel to fill.
                    JNI.JByteArray array = JNIUtil.NewByteArray(env, dst.remaining());
                    JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    jniArgs.addressOf(1).setJObject(array);
                    int read = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.readMethod, jniArgs);
                    // Only the count the host reports is copied. At end of stream the host returns
                    // -1 and the buffer is left unchanged. For example, 8192 bytes remaining and a
                    // read of 100 copies 100 bytes and advances dst by 100.
                    if (read > 0) {
                        byte[] bytes = new byte[read];
                        JNIUtil.arrayCopy(env, array, 0, bytes, 0, read);
                        dst.put(bytes);
                    }
                    JNIUtil.DeleteLocalRef(env, array);
                    return read;
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public int write(ByteBuffer src) throws IOException {
                try {
                    JNI.JNIEnv env = JNIMethodScope.env();
                    byte[] bytes = new byte[src.remaining()];
                    // Copying through a duplicate leaves src's position unchanged. It can then be
                    // advanced by the count the host actually wrote.
                    src.duplicate().get(bytes);
                    JNI.JByteArray array = JNIUtil.createHSArray(env, bytes);
                    JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    jniArgs.addressOf(1).setJObject(array);
                    int written = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.writeMethod, jniArgs);
                    // For example, with 10 bytes remaining and 6 written, the position moves by 6
                    // and 4 bytes are left for a later call.
                    src.position(src.position() + written);
                    JNIUtil.DeleteLocalRef(env, array);
                    return written;
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public long position() throws IOException {
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                return callLong(this, jniMethods_.positionMethod, jniArgs);
            }

            @Override
            public SeekableByteChannel position(long newPosition) throws IOException {
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                callVoid(this, jniMethods_.setPositionMethod, jniArgs, newPosition);
                return this;
            }

            @Override
            public long size() throws IOException {
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                return callLong(this, jniMethods_.sizeMethod, jniArgs);
            }

            @Override
            public SeekableByteChannel truncate(long size) throws IOException {
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                callVoid(this, jniMethods_.truncateMethod, jniArgs, size);
                return this;
            }

            @Override
            public boolean isOpen() {
                // Calls JNI directly rather than through the call helpers, because those only
                // return void or long.
                try {
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    return ForeignException.getJNICalls().callStaticBoolean(JNIMethodScope.env(), jniMethods_.endPointClass, jniMethods_.isOpenMethod, jniArgs);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public void close() throws IOException {
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                callVoid(this, jniMethods_.closeMethod, jniArgs);
            }
        }
    }

    /**
     * The host-side targets of the JNI calls. Each takes the host receiver first and must keep the
     * descriptor that JNIData looks up.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static String parsePath(FileSystem receiver, String value, boolean uri) {
            try {
                // The boolean chooses URI parsing. The path goes back as text for the guest to
                // parse again.
                return (uri ? receiver.parsePath(URI.create(value)) : receiver.parsePath(value)).toString();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void checkAccess(FileSystem receiver, String path, int modeBits, boolean noFollow) {
            try {
                // Decodes the mode bits written by StartPoint.checkAccess, testing each AccessMode
                // by its ordinal.
                Set<AccessMode> modes = EnumSet.noneOf(AccessMode.class);
                for (AccessMode mode : AccessMode.values()) {
                    if ((modeBits & 1 << mode.ordinal()) != 0) {
                        modes.add(mode);
                    }
                }
                // Each string path is parsed by the receiver itself, so the host file system
                // decides how the text is read.
                receiver.checkAccess(receiver.parsePath(path), modes, linkOptions(noFollow));
            } catch (Throwable t) {
                // Any throwable, checked or unchecked, crosses to the guest as a ForeignException.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void createDirectory(FileSystem receiver, String dir, byte[] attrs) {
            try {
                receiver.createDirectory(receiver.parsePath(dir), readFileAttributes(attrs));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void delete(FileSystem receiver, String path) {
            try {
                receiver.delete(receiver.parsePath(path));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static SeekableByteChannel newByteChannel(FileSystem receiver, String path, int optionBits, byte[] attrs) {
            try {
                Set<OpenOption> options = new HashSet<>();
                for (StandardOpenOption option : StandardOpenOption.values()) {
                    // Rebuilds the option set from the ordinal bits. The sign bit is tested
                    // separately because it is not a StandardOpenOption ordinal.
                    if ((optionBits & 1 << option.ordinal()) != 0) {
                        options.add(option);
                    }
                }
                if ((optionBits & NOFOLLOW_LINKS) != 0) {
                    options.add(LinkOption.NOFOLLOW_LINKS);
                }
                // The returned channel stays on the host, and the guest receives a JNI reference
                // to it.
                return receiver.newByteChannel(receiver.parsePath(path), options, readFileAttributes(attrs));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] newDirectoryStream(FileSystem receiver, String dir) {
            try {
                List<String> entries = new ArrayList<>();
                // The stream is drained and closed on the host before the listing is sent, so no
                // host stream stays open across the call.
                try (DirectoryStream<Path> stream = receiver.newDirectoryStream(receiver.parsePath(dir), (p) -> true)) {
                    for (Path entry : stream) {
                        entries.add(entry.toString());
                    }
                }
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                // The count comes first, then each entry's text: the layout
                // StartPoint.newDirectoryStream reads.
                out.writeInt(entries.size());
                for (String entry : entries) {
                    out.writeUTF(entry);
                }
                return out.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static String toAbsolutePath(FileSystem receiver, String path) {
            try {
                // Results go back in toString form, which the guest parses with Path.of.
                return receiver.toAbsolutePath(receiver.parsePath(path)).toString();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static String toRealPath(FileSystem receiver, String path, boolean noFollow) {
            try {
                return receiver.toRealPath(receiver.parsePath(path), linkOptions(noFollow)).toString();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] readAttributes(FileSystem receiver, String path, String attributes, boolean noFollow) {
            try {
                // linkOptions turns the flag back into the option array the host file system
                // expects.
                Map<String, Object> map = receiver.readAttributes(receiver.parsePath(path), attributes, linkOptions(noFollow));
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                // Same layout as the listing: a count, then a name and a tagged value for each
                // entry.
                out.writeInt(map.size());
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    out.writeUTF(e.getKey());
                    writeValue(out, e.getValue());
                }
                return out.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void setAttribute(FileSystem receiver, String path, String attribute, byte[] value, boolean noFollow) {
            try {
                // The byte array holds one tagged value, decoded in the form
                // StartPoint.setAttribute wrote it.
                receiver.setAttribute(receiver.parsePath(path), attribute, readValue(BinaryInput.create(value)), linkOptions(noFollow));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void createLink(FileSystem receiver, String link, String existing) {
            try {
                // Both paths are parsed by the receiver, in the same way as single-path calls.
                receiver.createLink(receiver.parsePath(link), receiver.parsePath(existing));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void createSymbolicLink(FileSystem receiver, String link, String target, byte[] attrs) {
            try {
                receiver.createSymbolicLink(receiver.parsePath(link), receiver.parsePath(target), readFileAttributes(attrs));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static String readSymbolicLink(FileSystem receiver, String link) {
            try {
                return receiver.readSymbolicLink(receiver.parsePath(link)).toString();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void setCurrentWorkingDirectory(FileSystem receiver, String currentWorkingDirectory) {
            try {
                receiver.setCurrentWorkingDirectory(receiver.parsePath(currentWorkingDirectory));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static String getTempDirectory(FileSystem receiver) {
            try {
                return receiver.getTempDirectory().toString();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int read(SeekableByteChannel receiver, byte[] dst) {
            try {
                // The host channel reads into the guest-created array from index 0. The returned
                // count tells the guest how many bytes to copy back.
                return receiver.read(ByteBuffer.wrap(dst));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int write(SeekableByteChannel receiver, byte[] src) {
            try {
                // Wraps the whole array, so at most src.length bytes are written. The returned
                // count then moves the guest buffer's position.
                return receiver.write(ByteBuffer.wrap(src));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long position(SeekableByteChannel receiver) {
            try {
                return receiver.position();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void position(SeekableByteChannel receiver, long newPosition) {
            try {
                // This void overload is the one setPositionMethod resolves. The channel that
                // position returns is not sent back.
                receiver.position(newPosition);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long size(SeekableByteChannel receiver) {
            try {
                return receiver.size();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void truncate(SeekableByteChannel receiver, long size) {
            try {
                // Likewise, the channel that truncate returns is dropped.
                receiver.truncate(size);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isOpen(SeekableByteChannel receiver) {
            try {
                return receiver.isOpen();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(SeekableByteChannel receiver) {
            try {
                receiver.close();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
