/*
 * Builds one JNIConfig, once at class initialization, and hands the same object to every caller of
 * getInstance. Every marshaller is a pair of static write and read helpers. Each reader must
 * consume exactly the bytes its writer produced, in the same order, and most helpers mark null
 * with a false flag or a length of -1. An object that cannot go by value is written as an isolate
 * id and a handle. Inside the isolate the handle is resolved back to its object, and on the host
 * it is wrapped as a NativeObject proxy. The builder also gets the four native isolate actions,
 * which EndPoint implements inside the isolate library.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.MarshallerAnnotation;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.Isolate;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateContext;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;
import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;
import org.graalvm.options.OptionType;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.APIAccess;

/**
 * The JNI configuration that the host and the polyglot isolate share: the marshallers of every type
 * the bridges pass as bytes, the annotations that pick among marshallers of one type, and the
 * attach, detach, shut-down and release actions of {@link NativeIsolate}. Both sides build the same
 * configuration, so the bytes one side writes are the bytes the other side reads. An isolate object
 * that is not passed by value travels as the isolate id and a {@link NativeObjectHandles} handle,
 * which the host wraps in a {@link NativeObject}.
 */
final class PolyglotJNIConfig {

    /**
     * The throwable marshallers use this for the frames of every throwable they read and write.
     * Both sides therefore encode stack traces in the library's default format.
     */
    private static final BinaryMarshaller<StackTraceElement[]> STACK_TRACE = JNIConfig.Builder.defaultStackTraceMarshaller();
    /**
     * Declared after STACK_TRACE, so static initialization sets that field before createConfig
     * runs.
     */
    private static final JNIConfig INSTANCE = createConfig();

    private PolyglotJNIConfig() {
    }

    static JNIConfig getInstance() {
        return INSTANCE;
    }

    /** An option value: primitives and strings by value, other objects by handle. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface OptionValue {
    }

    /** The input values of an execution event, each marshalled like a {@link ValueReceiver}. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface ValuesList {
    }

    /** The location of an execution event, passed by handle. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface SourceSectionReceiver {
    }

    /** A polyglot value: primitives and strings by value, other objects by handle. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface ValueReceiver {
    }

    /** The exception of an execution event, read as an exception with the same message and stack. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface PolyglotExceptionReceiver {
    }

    /** A value that does not cross the isolate boundary: nothing is written and {@code null} is read. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface Null {
    }

    /** The instruments of an isolate engine, read as host instruments. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface InstrumentsMap {
    }

    /** The languages of an isolate engine, read as host languages. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface LanguagesMap {
    }

    /** An {@code EnvironmentAccess} passed by value. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface EnvironmentAccessByValue {
    }

    /** An {@code IOAccess} passed by value; a custom file system is passed on its own. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface IOAccessByValue {
    }

    /** A {@code PolyglotAccess} passed by value. */
    @MarshallerAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface PolyglotAccessByValue {
    }

    /**
     * Object, List and Map entries are keyed by an annotation as well as a type, so the annotation
     * on a bridge parameter picks the marshaller. The TypeLiteral entries register Map<String,
     * String> and Map<String, String[]> separately.
     */
    private static JNIConfig createConfig() {
        // One instance serves the OptionValue, SourceSectionReceiver and ValueReceiver entries, so
        // all three share the same wire format.
        BinaryMarshaller<Object> value = marshaller(PolyglotJNIConfig::writeValue, PolyglotJNIConfig::readValue);
        // At the end, the shut-down action ignores the isolate id and passes only the isolate
        // thread to tearDownIsolate0. The other three actions map straight to their natives.
        return JNIConfig.newBuilder() //
                        .registerMarshaller(Throwable.class, marshaller(PolyglotJNIConfig::writeThrowable, (in) -> readThrowable(in, Throwable.class))) //
                        .registerMarshaller(Object.class, OptionValue.class, value) //
                        .registerMarshaller(OptionDescriptor.class, marshaller(PolyglotJNIConfig::writeOptionDescriptor, PolyglotJNIConfig::readOptionDescriptor)) //
                        .registerMarshaller(ByteBuffer.class, marshaller(PolyglotJNIConfig::writeByteBuffer, PolyglotJNIConfig::readByteBuffer)) //
                        .registerMarshaller(new TypeLiteral<List<Object>>() {
                        }, ValuesList.class, marshaller(PolyglotJNIConfig::writeValues, PolyglotJNIConfig::readValues)) //
                        .registerMarshaller(Object.class, SourceSectionReceiver.class, value) //
                        .registerMarshaller(Object.class, ValueReceiver.class, value) //
                        .registerMarshaller(RuntimeException.class, PolyglotExceptionReceiver.class,
                                        marshaller(PolyglotJNIConfig::writeThrowable, (in) -> readThrowable(in, RuntimeException.class))) //
                        .registerMarshaller(Object.class, Null.class, marshaller((out, v) -> {
                        }, (in) -> null)) //
                        .registerMarshaller(new TypeLiteral<Map<String, Object>>() {
                        }, InstrumentsMap.class, marshaller((out, map) -> writeMap(out, map, PolyglotJNIConfig::writeHandle),
                                        (in) -> readMap(in, (i) -> NativeInstrumentDispatch.create(readNativeObject(i))))) //
                        .registerMarshaller(new TypeLiteral<Map<String, Object>>() {
                        }, LanguagesMap.class, marshaller((out, map) -> writeMap(out, map, PolyglotJNIConfig::writeHandle),
                                        (in) -> readMap(in, (i) -> NativeLanguageDispatch.create(readNativeObject(i))))) //
                        .registerMarshaller(SandboxPolicy.class, marshaller((out, policy) -> writeString(out, policy != null ? policy.name() : null), (in) -> {
                            // A SandboxPolicy travels as its enum name. SandboxPolicy.valueOf
                            // throws IllegalArgumentException for a name this side does not know.
                            String name = readString(in);
                            return name != null ? SandboxPolicy.valueOf(name) : null;
                        })) //
                        .registerMarshaller(new TypeLiteral<Map<String, String[]>>() {
                        }, marshaller((out, map) -> writeMap(out, map, PolyglotJNIConfig::writeStringArray), (in) -> readMap(in, PolyglotJNIConfig::readStringArray))) //
                        .registerMarshaller(new TypeLiteral<Map<String, String>>() {
                        }, marshaller((out, map) -> writeMap(out, map, PolyglotJNIConfig::writeString), (in) -> readMap(in, PolyglotJNIConfig::readString))) //
                        .registerMarshaller(Object.class, EnvironmentAccessByValue.class, marshaller(PolyglotJNIConfig::writeEnvironmentAccess, PolyglotJNIConfig::readEnvironmentAccess)) //
                        .registerMarshaller(Object.class, IOAccessByValue.class, marshaller(PolyglotJNIConfig::writeIOAccess, PolyglotJNIConfig::readIOAccess)) //
                        .registerMarshaller(Object.class, PolyglotAccessByValue.class, marshaller(PolyglotJNIConfig::writePolyglotAccess, PolyglotJNIConfig::readPolyglotAccess)) //
                        .registerMarshaller(String.class, marshaller(PolyglotJNIConfig::writeString, PolyglotJNIConfig::readString)) //
                        .registerMarshaller(ZoneId.class, marshaller((out, zone) -> writeString(out, zone != null ? zone.getId() : null), (in) -> {
                            // A zone travels as its id string, and ZoneId.of parses it again, so
                            // "UTC" written on one side reads back as an equal zone.
                            String id = readString(in);
                            return id != null ? ZoneId.of(id) : null;
                        })) //
                        .setAttachThreadAction(PolyglotJNIConfig::attachThread0) //
                        .setDetachThreadAction(PolyglotJNIConfig::detachThread0) //
                        .setShutDownIsolateAction((isolateId, isolateThreadId) -> tearDownIsolate0(isolateThreadId)) //
                        .setReleaseNativeObjectAction(PolyglotJNIConfig::releaseHandle0) //
                        .build();
    }

    /**
     * Adapts a write function and a read function into a BinaryMarshaller. It keeps no state, so
     * the two lambdas alone fix the byte format.
     */
    private static <T> BinaryMarshaller<T> marshaller(BiConsumer<BinaryOutput, T> writer, Function<BinaryInput, T> reader) {
        return new BinaryMarshaller<>() {
            @Override
            public void write(BinaryOutput output, T object) {
                writer.accept(output, object);
            }

            @Override
            public T read(BinaryInput input) {
                return reader.apply(input);
            }
        };
    }

    private static void writeString(BinaryOutput out, String s) {
        // The presence flag lets a null string round-trip as null instead of failing in writeUTF.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(BinaryInput in) {
        // A false flag means null, and then no text bytes follow.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeStringArray(BinaryOutput out, String[] array) {
        // A length of -1 marks a null array. Elements go through writeString, so null elements
        // survive: {"a", null} writes 2, true, "a", false.
        out.writeInt(array != null ? array.length : -1);
        if (array != null) {
            for (String s : array) {
                writeString(out, s);
            }
        }
    }

    private static String[] readStringArray(BinaryInput in) {
        int length = in.readInt();
        // A negative length is the null marker written by writeStringArray. Any other length
        // allocates that many slots.
        if (length < 0) {
            return null;
        }
        String[] array = new String[length];
        for (int i = 0; i < length; i++) {
            array[i] = readString(in);
        }
        return array;
    }

    private static <V> void writeMap(BinaryOutput out, Map<String, V> map, BiConsumer<BinaryOutput, V> valueWriter) {
        // A size of -1 marks a null map. Otherwise each key is written through writeString and
        // then its value through valueWriter, in the map's iteration order.
        out.writeInt(map != null ? map.size() : -1);
        if (map != null) {
            for (Map.Entry<String, V> entry : map.entrySet()) {
                writeString(out, entry.getKey());
                valueWriter.accept(out, entry.getValue());
            }
        }
    }

    private static <V> Map<String, V> readMap(BinaryInput in, Function<BinaryInput, V> valueReader) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        // A LinkedHashMap gives the reader the entries in the writer's iteration order.
        Map<String, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String key = readString(in);
            map.put(key, valueReader.apply(in));
        }
        return map;
    }

    /**
     * Writes an object by reference: a host proxy of an isolate object as its own isolate and
     * handle, an object of the current isolate as a new handle.
     */
    private static void writeHandle(BinaryOutput out, Object object) {
        // A host proxy writes the isolate and handle it already holds, so the owning isolate
        // resolves it and no handle is created for the proxy itself.
        if (object instanceof NativeObject nativeObject) {
            out.writeLong(nativeObject.getIsolate().getIsolateId());
            out.writeLong(nativeObject.getHandle());
        } else {
            // currentIsolateId is called before NativeObjectHandles.create. On the host it throws,
            // so no handle is created for a host object.
            out.writeLong(currentIsolateId(object));
            out.writeLong(NativeObjectHandles.create(object));
        }
    }

    private static long currentIsolateId(Object object) {
        // Only image code runs inside an isolate. Outside it, any object that is not a
        // NativeObject cannot be passed by reference.
        if (!ImageInfo.inImageCode()) {
            throw new IllegalArgumentException("Only an object of the polyglot isolate can be passed by reference, not " + object.getClass().getName() + ".");
        }
        // Inside the isolate, the raw value of the current isolate pointer serves as the isolate
        // id that readNativeObject later looks up.
        return CurrentIsolate.getIsolate().rawValue();
    }

    private static NativeObject readNativeObject(BinaryInput in) {
        // Reads the two longs in the order writeHandle wrote them: first the isolate id, which
        // NativeIsolate.get maps to an isolate, then the handle.
        NativeIsolate isolate = NativeIsolate.get(in.readLong());
        return new NativeObject(isolate, in.readLong());
    }

    private static void writeValue(BinaryOutput out, Object value) {
        // The flag picks the encoding: true for values BinaryOutput can write as typed values,
        // false for an isolate id and handle pair.
        boolean byValue = BinaryOutput.isTypedValue(value);
        out.writeBoolean(byValue);
        if (byValue) {
            out.writeTypedValue(value);
        } else {
            writeHandle(out, value);
        }
    }

    /**
     * Reads a value; a handle read inside the isolate resolves to the isolate object it stands for.
     */
    private static Object readValue(BinaryInput in) {
        if (in.readBoolean()) {
            return in.readTypedValue();
        } else if (ImageInfo.inImageCode()) {
            in.readLong();
            return NativeObjectHandles.resolve(in.readLong(), Object.class);
        } else {
            // On the host, the pair becomes a NativeObject proxy.
            return readNativeObject(in);
        }
    }

    private static void writeValues(BinaryOutput out, List<Object> values) {
        // A size of -1 marks a null list. Otherwise each element gets its own by-value or
        // by-handle flag through writeValue.
        out.writeInt(values != null ? values.size() : -1);
        if (values != null) {
            for (Object value : values) {
                writeValue(out, value);
            }
        }
    }

    private static List<Object> readValues(BinaryInput in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        // The list is presized to the written count, and readValue decides each element's encoding
        // from its own flag.
        List<Object> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(readValue(in));
        }
        return values;
    }

    private static void writeThrowable(BinaryOutput out, Throwable throwable) {
        out.writeBoolean(throwable != null);
        if (throwable != null) {
            // A MarshalledException writes the class name it was read with, not its own. An
            // exception that crosses back therefore keeps the other side's class name.
            out.writeUTF(throwable instanceof MarshalledException marshalled ? marshalled.className : throwable.getClass().getName());
            // The message goes through writeString because it may be null. The class name cannot
            // be null, so it uses plain writeUTF.
            writeString(out, throwable.getMessage());
            STACK_TRACE.write(out, throwable.getStackTrace());
        }
    }

    /**
     * Reads a throwable of the written class when that class is a {@code bound} with a public
     * message constructor on this side, a {@link MarshalledException} carrying the class name
     * otherwise.
     */
    private static <T extends Throwable> T readThrowable(BinaryInput in, Class<T> bound) {
        // A false flag means no throwable was written, so no class, message or frames follow.
        if (!in.readBoolean()) {
            return null;
        }
        String className = in.readUTF();
        String message = readString(in);
        Throwable throwable;
        try {
            // Passing false loads the class without running its static initializer. asSubclass
            // throws ClassCastException when the class is not a subtype of bound, and that leads
            // to the fallback below.
            Class<? extends T> c = Class.forName(className, false, PolyglotJNIConfig.class.getClassLoader()).asSubclass(bound);
            throwable = c.getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            throwable = new MarshalledException(className, message);
        }
        // The frames are read even in the fallback case, so the input stays aligned for whatever
        // follows.
        throwable.setStackTrace(ForeignException.mergeStackTrace(STACK_TRACE.read(in)));
        // MarshalledException extends RuntimeException, so this cast succeeds for both bounds
        // createConfig uses: Throwable and RuntimeException.
        return bound.cast(throwable);
    }

    /**
     * A throwable of the other side whose class cannot be created here.
     */
    static final class MarshalledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * writeThrowable writes this name instead of MarshalledException when the exception
         * crosses again.
         */
        final String className;

        MarshalledException(String className, String message) {
            super(message);
            this.className = className;
        }

        /**
         * Prints the other side's class name in Throwable's usual form, "name: message", or only
         * the name when the message is null.
         */
        @Override
        public String toString() {
            String message = getLocalizedMessage();
            return message != null ? className + ": " + message : className;
        }
    }

    /**
     * Writes an option descriptor. An option of a default type (such as Integer or String) is
     * rebuilt on the reading side from its default value; any other option type converts and
     * validates in the isolate that owns it, through handles to its converter and validator.
     */
    private static void writeOptionDescriptor(BinaryOutput out, OptionDescriptor descriptor) {
        // A false flag stands for a null descriptor, and then nothing else is written.
        out.writeBoolean(descriptor != null);
        if (descriptor == null) {
            return;
        }
        // The field order must match readOptionDescriptor exactly. The usage syntax goes through
        // writeString because it may be null, while the other strings use writeUTF.
        out.writeUTF(descriptor.getName());
        out.writeUTF(descriptor.getHelp());
        writeString(out, descriptor.getUsageSyntax());
        out.writeUTF(descriptor.getCategory().name());
        out.writeUTF(descriptor.getStability().name());
        out.writeBoolean(descriptor.isDeprecated());
        out.writeUTF(descriptor.getDeprecationMessage());
        out.writeBoolean(descriptor.isOptionMap());
        // An option map carries no type data, because the reader always rebuilds it as a map of
        // strings.
        if (!descriptor.isOptionMap()) {
            @SuppressWarnings("unchecked")
            OptionType<Object> type = (OptionType<Object>) descriptor.getKey().getType();
            Object defaultValue = descriptor.getKey().getDefaultValue();
            out.writeUTF(type.getName());
            writeValue(out, defaultValue);
            // This is true only when the default is non-null and OptionType.defaultType for its
            // class is this exact type. An Integer option with the stock integer type qualifies,
            // but an Integer option with its own type does not.
            boolean defaultType = defaultValue != null && OptionType.defaultType(defaultValue) == type;
            out.writeBoolean(defaultType);
            if (!defaultType) {
                // For a non-default type, currentIsolateId throws on the host. Only a descriptor
                // written inside the isolate can carry a custom type.
                out.writeLong(currentIsolateId(type));
                // Handles to a Function and a Consumer keep the isolate's convert and validate
                // methods reachable. The reader wraps them as proxies that call back into this
                // isolate.
                out.writeLong(NativeObjectHandles.create((Function<String, Object>) type::convert));
                out.writeLong(NativeObjectHandles.create((Consumer<Object>) type::validate));
            }
        }
    }

    private static OptionDescriptor readOptionDescriptor(BinaryInput in) {
        if (!in.readBoolean()) {
            return null;
        }
        String name = in.readUTF();
        String help = in.readUTF();
        String usageSyntax = readString(in);
        // The enum names written by the other side must exist here; otherwise valueOf throws
        // IllegalArgumentException.
        OptionCategory category = OptionCategory.valueOf(in.readUTF());
        OptionStability stability = OptionStability.valueOf(in.readUTF());
        boolean deprecated = in.readBoolean();
        String deprecationMessage = in.readUTF();
        OptionKey<?> key;
        if (in.readBoolean()) {
            // The values of an option map are checked inside the isolate, where the map is used.
            key = OptionKey.mapOf(String.class);
        } else {
            String typeName = in.readUTF();
            Object defaultValue = readValue(in);
            // With the default-type flag set, the single-argument OptionKey constructor derives
            // the type from the default value again.
            if (in.readBoolean()) {
                key = new OptionKey<>(defaultValue);
            } else {
                // The three longs follow the writer's order: isolate id, converter handle, then
                // validator handle.
                NativeIsolate isolate = NativeIsolate.get(in.readLong());
                NativeOptionConverter converter = NativeOptionConverterGen.create(isolate, in.readLong());
                NativeOptionValidator validator = NativeOptionValidatorGen.create(isolate, in.readLong());
                // The rebuilt type keeps the written type name, but its conversion and validation
                // run in the owning isolate.
                key = new OptionKey<>(defaultValue, new OptionType<>(typeName, converter, validator));
            }
        }
        return OptionDescriptor.newBuilder(key, name).help(help).usageSyntax(usageSyntax).category(category).stability(stability).deprecated(deprecated).deprecationMessage(
                        deprecationMessage).build();
    }

    private static void writeByteBuffer(BinaryOutput out, ByteBuffer buffer) {
        // A length of -1 marks a null buffer.
        if (buffer == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = new byte[buffer.remaining()];
        // A duplicate is read so that the caller's buffer position stays where it was. Only the
        // bytes between position and limit are sent; a buffer at position 2 with limit 10 sends 8
        // bytes.
        buffer.duplicate().get(bytes);
        out.writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static ByteBuffer readByteBuffer(BinaryInput in) {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        // The result wraps a new array, so it starts at position 0 with its limit equal to the
        // length and shares nothing with the writer's buffer.
        byte[] bytes = new byte[length];
        in.read(bytes, 0, length);
        return ByteBuffer.wrap(bytes);
    }

    private static APIAccess api() {
        return EnterprisePolyglotImpl.instance.getAPIAccess();
    }

    private static void writeEnvironmentAccess(BinaryOutput out, Object access) {
        // One byte: 0 for null, 1 for the none constant, 2 for anything else.
        // readEnvironmentAccess maps 2 to the inherit constant.
        out.writeByte(access == null ? 0 : access.equals(api().getEnvironmentAccessNone()) ? 1 : 2);
    }

    private static Object readEnvironmentAccess(BinaryInput in) {
        byte kind = in.readByte();
        return kind == 0 ? null : kind == 1 ? api().getEnvironmentAccessNone() : api().getEnvironmentAccessInherit();
    }

    private static void writeIOAccess(BinaryOutput out, Object access) {
        // Kind 0 is null, 1 the none constant, 2 the all constant and 3 anything else. For every
        // non-null kind, the host-file and host-socket flags follow.
        out.writeByte(access == null ? 0 : access.equals(api().getIOAccessNone()) ? 1 : access.equals(api().getIOAccessAll()) ? 2 : 3);
        if (access != null) {
            out.writeBoolean(EnterprisePolyglotImpl.instance.getIO().hasHostFileAccess(access));
            out.writeBoolean(EnterprisePolyglotImpl.instance.getIO().hasHostSocketAccess(access));
        }
    }

    private static Object readIOAccess(BinaryInput in) {
        byte kind = in.readByte();
        if (kind == 0) {
            return null;
        }
        // Both flags are read for every non-null kind so the input stays aligned, even though
        // kinds 1 and 2 return constants without using them.
        boolean hostFileAccess = in.readBoolean();
        boolean hostSocketAccess = in.readBoolean();
        // Kind 3 is rebuilt from the two host flags alone, with null passed for the other two
        // createIOAccess arguments.
        return kind == 1 ? api().getIOAccessNone() : kind == 2 ? api().getIOAccessAll() : EnterprisePolyglotImpl.instance.getIO().createIOAccess(null, hostFileAccess, hostSocketAccess, null);
    }

    private static void writePolyglotAccess(BinaryOutput out, Object access) {
        // The API is fetched only for a non-null access. For null the kind is 0 and the later
        // branches never touch api.
        APIAccess api = access != null ? api() : null;
        byte kind = (byte) (access == null ? 0 : access.equals(api.getPolyglotAccessNone()) ? 1 : access.equals(api.getPolyglotAccessAll()) ? 2 : 3);
        out.writeByte(kind);
        // Only kind 3 carries data: the bindings set, then the eval map, whose values are string
        // sets.
        if (kind == 3) {
            writeStringSet(out, api.getBindingsAccess(access));
            writeMap(out, api.getEvalAccess(access), PolyglotJNIConfig::writeStringSet);
        }
    }

    private static Object readPolyglotAccess(BinaryInput in) {
        byte kind = in.readByte();
        if (kind == 3) {
            Set<String> bindingsAccess = readStringSet(in);
            // The bindings set is read before the map, in the order writePolyglotAccess wrote
            // them.
            return api().createPolyglotAccess(bindingsAccess, readMap(in, PolyglotJNIConfig::readStringSet));
        }
        return kind == 0 ? null : kind == 1 ? api().getPolyglotAccessNone() : api().getPolyglotAccessAll();
    }

    private static void writeStringSet(BinaryOutput out, Set<String> set) {
        // The array follows the set's iteration order. A null set becomes a null array and is
        // written as length -1.
        writeStringArray(out, set != null ? set.toArray(new String[0]) : null);
    }

    private static Set<String> readStringSet(BinaryInput in) {
        String[] array = readStringArray(in);
        // A null array reads back as an empty immutable Set.of(), not as null. Otherwise the
        // strings go into a LinkedHashSet in written order.
        return array != null ? new LinkedHashSet<>(Arrays.asList(array)) : Set.of();
    }

    /*
     * The isolate actions. The isolate library exports these natives as the builtins and entry
     * points of EndPoint; attachThread0 returns the attached isolate thread, the others return 0 on
     * success.
     */

    private static native long attachThread0(long isolateId);

    private static native int detachThread0(long isolateThreadId);

    private static native int tearDownIsolate0(long isolateThreadId);

    private static native int releaseHandle0(long isolateThreadId, long handle);

    /**
     * Each entry point's name is the JNI name of one of the natives above, so the JVM binds that
     * native to the isolate library's symbol. The include condition limits these entry points to
     * images where that feature class enables them.
     */
    private static final class EndPoint {

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_PolyglotJNIConfig_attachThread0", builtin = CEntryPoint.Builtin.ATTACH_THREAD, //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static native IsolateThread attachThread(JNIEnv jniEnv, JClass clazz, @IsolateContext Isolate isolate);

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_PolyglotJNIConfig_detachThread0", builtin = CEntryPoint.Builtin.DETACH_THREAD, //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static native int detachThread(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext IsolateThread isolateThread);

        /**
         * TEAR_DOWN_ISOLATE runs on the isolate thread passed in, which is why the shut-down
         * action forwards only the isolate thread.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_PolyglotJNIConfig_tearDownIsolate0", builtin = CEntryPoint.Builtin.TEAR_DOWN_ISOLATE, //
                        include = PolyglotIsolateGuestFeatureEnabled.class)
        static native int tearDownIsolate(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext IsolateThread isolateThread);

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_PolyglotJNIConfig_releaseHandle0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings("unused")
        static int releaseHandle(JNIEnv jniEnv, JClass clazz, @IsolateThreadContext long isolateThreadId, long handle) {
            // Removing the handle lets the isolate object it kept reachable be collected. Any
            // Throwable is turned into status 1 instead of propagating out of the entry point.
            try {
                NativeObjectHandles.remove(handle);
                return 0;
            } catch (Throwable t) {
                return 1;
            }
        }
    }
}
